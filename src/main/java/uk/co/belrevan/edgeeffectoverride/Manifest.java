/*
 * Declares the C2D_MESSAGE permission name as a constant, matching the other packages' value
 * exactly.
 */
package uk.co.belrevan.edgeeffectoverride;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE="com.meldaren.permission.C2D_MESSAGE";
    }
}
