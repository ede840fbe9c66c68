// Stand-in for fixtablelayout's IDataAdapter (the library is not served by any registry here):
// the titles, the row count, and how a row fills its cells and its fixed left cell.
package com.app.feng.fixtablelayout.inter

import android.widget.TextView

interface IDataAdapter {
    fun getTitleAt(pos: Int): String

    fun getTitleCount(): Int

    fun getItemCount(): Int

    // One view per title, in title order.
    fun convertData(position: Int, bindViews: MutableList<out TextView>)

    fun convertLeftData(position: Int, bindView: TextView)
}
