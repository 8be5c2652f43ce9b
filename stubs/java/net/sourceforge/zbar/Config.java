/*
 * Stand-in for ZBar's Config constants (net.sourceforge.zbar), with ZBar's own values.
 */
package net.sourceforge.zbar;

public class Config {

    /** Scan density along x (every n-th column). */
    public static final int X_DENSITY = 256;

    /** Scan density along y (every n-th row). */
    public static final int Y_DENSITY = 257;
}
