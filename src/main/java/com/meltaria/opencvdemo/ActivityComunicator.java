/*
 * Declares a single callback, hideFab, that hands one boolean flag to its implementer.
 */
package com.meltaria.opencvdemo;

public interface ActivityComunicator {
    public void hideFab(boolean hide);
}
