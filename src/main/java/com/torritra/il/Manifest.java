/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.torritra.il;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.torritra.il.permission.C2D_MESSAGE";
    }
}
