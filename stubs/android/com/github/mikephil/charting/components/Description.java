// Stand-in for MPAndroidChart's Description (the library is not served by any registry here).
// The app only turns it off, so it carries no text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
