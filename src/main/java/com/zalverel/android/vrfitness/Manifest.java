/*
 * Holds the C2D_MESSAGE permission name for this application's package.
 */
package com.zalverel.android.vrfitness;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.vrfitness.android.permission.C2D_MESSAGE";
    }
}
