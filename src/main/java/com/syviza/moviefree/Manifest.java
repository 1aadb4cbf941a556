/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package com.syviza.moviefree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syviza.moviefree.permission.C2D_MESSAGE";
    }
}
