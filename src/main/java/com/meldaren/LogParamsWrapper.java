/*
 * Wraps a single LogParams object in a one-element array field.
 */
package com.meldaren;

public class LogParamsWrapper {

    LogParams[] Log;

    public LogParamsWrapper(final LogParams lp) {
        Log = new LogParams[1];
        Log[0] = lp;
    }
}
