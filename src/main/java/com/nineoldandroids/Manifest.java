/*
 * Provides the same C2D_MESSAGE permission string as a static constant under this package's
 * namespace.
 */
package com.nineoldandroids;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="com.meldaren.permission.C2D_MESSAGE";
    }
}
