package uy.ixtera.multimedios.utils;

/**
 * Build settings of the parking module: its flavour and the hours of the day that street parking
 * can be bought in.
 */
public final class BuildConfig {
    public static final String FLAVOR = "multiparking";
    public static final int START_HOUR = 10;
    public static final int END_HOUR = 18;
}
