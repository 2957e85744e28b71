/*
 * Declares a single callback that hands an image Uri to its implementer.
 */
package com.meltaria.opencvdemo;

import android.net.Uri;

public interface FragmentComunicator {
    void passImageUriToFragment(Uri image);
}
