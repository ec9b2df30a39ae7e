/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package rocks.gorjan.readmynotifications;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="rocks.gorjan.readmynotifications.permission.C2D_MESSAGE";
    }
}
