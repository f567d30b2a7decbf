/*
 * Holds a single public static string, PREFS_NAME, which any code may reassign.
 */
package ru.elrelix.app.helper;

public class ConstHelper {
    public static String PREFS_NAME = "Setting";
}
