/*
 * Holds the C2D_MESSAGE permission name as a constant string.
 */
package com.brilanor.kumite;

public final class Manifest {
        public static final class permission {
            public static final String C2D_MESSAGE="com.brilanor.kumite.permission.C2D_MESSAGE";
        }
    }
