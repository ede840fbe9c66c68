// Stand-in for speedviewlib's Section (the library is not served by any registry here): a coloured
// band of the gauge, from start to end as shares (0 to 1) of its range, width in px.
package com.github.anastr.speedviewlib.components

class Section(val startOffset: Float, val endOffset: Float, val color: Int, val width: Float)
