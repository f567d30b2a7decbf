/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code.
 */
package ru.elrelix.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.elrelix.app.permission.C2D_MESSAGE";
    }
}
