/*
 * Stand-in for Tumar CSP's LibraryWrapper (the name of its native library and its provider type),
 * which can't be had. The stand-in loads no native library: see TumarCspFunctions.
 */
package kz.gamma.tumarcsp;

public class LibraryWrapper {
    public static final String LIBRARY_NAME = "tumarcsp";
    public static final int PV_TABLE = 1;
}
