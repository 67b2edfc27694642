/*
 * Holds a log tag and a print method whose body is empty.
 */
package com.meldaren;

public class Debug {

    public static final String TAG = "__FANCAL__";

    public static void print(final Object... messages) {
    }

}
