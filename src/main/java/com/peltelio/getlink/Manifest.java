/*
 * Declares the permission name used for receiving GCM messages.
 */
package com.peltelio.getlink;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.peltelio.getlink.permission.C2D_MESSAGE";
    }
}
