/*
 * Starts OpenCV, shows the layout and makes the floating button send an image chooser limited to
 * image types. The picked Uri comes back through onActivityResult and is handed to whatever has
 * been stored in fragmentCommunicator. hideFab, the ActivityComunicator side, lets that other
 * party hide or show the button.
 */
package com.meltaria.opencvdemo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import org.opencv.android.OpenCVLoader;

/**
 * Hosts ActivityMainFragment and the floating button that opens an image chooser. The chosen
 * image goes to the fragment through fragmentCommunicator, which the fragment sets in onAttach.
 */
public class ActivityMain extends FragmentActivity implements ActivityComunicator {
    private static final String TAG = "ActivityMain";
    /**
     * Request code that ties the chooser's answer back to onActivityResult; a result with any
     * other request code is ignored there.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Assigned from outside this class and dereferenced in onActivityResult with no null check, so
     * it must be set before a chosen image comes back.
     */
    FragmentComunicator fragmentCommunicator;
    private View fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // OpenCV must be loaded before the fragment builds any ImageProcessing.
        if (!OpenCVLoader.initDebug()) {
            // A failed load is only logged; the activity still starts.
            Log.e(TAG, "OpenCV not loaded");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image)), PICK_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser gives RESULT_CANCELED or no data and is dropped. A Uri naming a file
        // that does not exist still passes this check.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            fragmentCommunicator.passImageUriToFragment(data.getData());
        }
    }

    @Override
    public void hideFab(boolean hide) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        fab.setVisibility(hide ? View.GONE : View.VISIBLE);
    }
}
