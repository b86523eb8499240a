/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant.
 */
package gr.fenlavel.lola;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "gr.fenlavel.lola.permission.C2D_MESSAGE";
    }
}
