/*
 * Declares one constant holding an app-specific permission name string.
 */
package com.zalvibex.suecaonline;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalvibex.suecaonline.permission.C2D_MESSAGE";
    }
}
