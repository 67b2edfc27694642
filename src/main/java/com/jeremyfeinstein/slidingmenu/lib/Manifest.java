/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant for this package.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="com.meldaren.permission.C2D_MESSAGE";
    }
}
