/*
 * Stand-in for the datetimepicker library's clock view: the app only names it in the time
 * listener's signature, and the stand-in picker (the platform's) passes none.
 */
package com.android.datetimepicker.time;

public class RadialPickerLayout {
}
