/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package hu.melvono.itaxiku;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hu.melvono.itaxiku.permission.C2D_MESSAGE";
    }
}
