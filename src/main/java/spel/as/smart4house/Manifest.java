/*
 * Holds the C2D_MESSAGE permission name as a constant for use in code.
 */
package spel.as.smart4house;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE= "spel.as.smart4house.permission.C2D_MESSAGE";
    }
}
