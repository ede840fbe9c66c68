// Stand-in for MPAndroidChart's ViewPortHandler (the library is not served by any registry here).
// The app names it only as a parameter type of IValueFormatter.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
