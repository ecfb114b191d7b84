/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package ch.albedor.polizeigraubunden;

public final class Manifest {
	  public static final class permission {
	    public static final String C2D_MESSAGE="ch.albedor.polizeigraubunden.permission.C2D_MESSAGE";
	  }
	}
