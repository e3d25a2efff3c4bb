/*
 * Exposes permission name strings as constants inside a nested permission class.
 */
package com.mibevel;

/* Wrapper class for Manifest properties. */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.mibevel.runteldat.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.mibevel.runteldat.permission.UA_DATA";
    }
}
