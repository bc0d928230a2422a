/*
 * Declares the app's own C2D_MESSAGE permission name as a string constant.
 */
package info.selmevia.phonemanager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "info.selmevia.phonemanager.permission.C2D_MESSAGE";
    }
}
