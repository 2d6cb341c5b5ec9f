/*
 * Holds the C2D_MESSAGE permission name, prefixed with the content authority's package-and-city
 * string.
 */
package com.privotra.android.sunshine;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.privotra.android.sunshine.US.FL.CoralSprings.permission.C2D_MESSAGE";
    }
}
