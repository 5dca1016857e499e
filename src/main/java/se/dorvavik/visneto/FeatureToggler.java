/*
 * Static feature switches. Every one returns true, so multipleLayouts is true and
 * ConnectToAdminActivity always stores crash stack traces when registration fails with an
 * exception.
 */
package se.dorvavik.visneto;

public class FeatureToggler {

    public static boolean multipleLayouts() {
        return hotelLayout() || personalLayout() || milanoLayout() || creativeLayout();
    }

    public static boolean hotelLayout() {
        return true;
    }

    public static boolean personalLayout() {
        return true;
    }

    public static boolean milanoLayout() {
        return true;
    }

    public static boolean creativeLayout() {
        return true;
    }

    public static boolean adminPortal() {
        return true;
    }

    public static boolean crashLogger() {
        return true;
    }
}
