package com.meltaria.opencvdemo;

/**
 * Class with constants naming the keys of the app state
 */
public class appStateConstants {
    // key for the current app state
    public static final String state = "state";
    // key for the bitmap
    public static final String bitmap = "bitmap";

}
