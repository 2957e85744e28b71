/*
 * Holds adjustable lower and upper bounds for hue, saturation and value, and packs them into two
 * OpenCV Scalars in H, S, V order for use as the low and high limits of a range test. The setters
 * store values as given, without clamping them to the constants or checking that a minimum stays
 * at or below its maximum.
 */
package com.meltaria.opencvdemo;

import org.opencv.core.Scalar;

public class HSVFilter {
    public static final int HMIN = 0;
    public static final int HMAX = 360;
    public static final int SMIN = 0;
    public static final int SMAX = 255;
    public static final int VMIN = 0;
    public static final int VMAX = 255;
    /**
     * Each bound starts at its constant extreme, so an untouched filter spans the widest range the
     * constants allow.
     */
    private int Hmin = HMIN;
    private int Hmax = HMAX;
    private int Smin = SMIN;
    private int Smax = SMAX;
    private int Vmin = VMIN;
    private int Vmax = VMAX;


    public int getHmin() {
        return Hmin;
    }

    public void setHmin(int hmin) {
        Hmin = hmin;
    }

    public int getHmax() {
        return Hmax;
    }

    public void setHmax(int hmax) {
        Hmax = hmax;
    }

    public int getSmin() {
        return Smin;
    }

    public void setSmin(int smin) {
        Smin = smin;
    }

    public int getSmax() {
        return Smax;
    }

    public void setSmax(int smax) {
        Smax = smax;
    }

    public int getVmin() {
        return Vmin;
    }

    public void setVmin(int vmin) {
        Vmin = vmin;
    }

    public int getVmax() {
        return Vmax;
    }

    public void setVmax(int vmax) {
        Vmax = vmax;
    }

    /**
     * Channel order must match the image it is tested against; here it is hue, saturation, value.
     */
    public Scalar getMinLimit() {
        return new Scalar(Hmin, Smin, Vmin);
    }

    public Scalar getUpperLimit() {
        return new Scalar(Hmax, Smax, Vmax);
    }
}
