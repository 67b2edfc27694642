/*
 * Holds the app's C2D_MESSAGE permission name as a constant for this package.
 */
package com.astuetz.viewpager.extensions;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.meldaren.permission.C2D_MESSAGE";
    }
}
