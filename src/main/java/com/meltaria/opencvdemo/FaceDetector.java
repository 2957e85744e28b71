/*
 * The constructor copies the raw cascade resource into a private directory and builds one
 * classifier from that copy. detectFaces then runs the classifier on a gray Mat and draws onto a
 * color Mat the caller passes in. The copy is rewritten each time a detector is constructed, so
 * building one and reusing it avoids repeated file writes.
 */
package com.meltaria.opencvdemo;

import android.content.Context;
import android.util.Log;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds frontal faces with the LBP cascade in res/raw. OpenCV reads a cascade only from a file,
 * so the resource is copied into the app's private storage first.
 */
public class FaceDetector {
    private static final String TAG = "FaceDetector";
    private CascadeClassifier classifier;

    public FaceDetector(Context context) {
        // getDir makes the directory if needed; with a fixed file name, every detector overwrites
        // the same copy.
        File cascadeFile = new File(context.getDir("cascade", Context.MODE_PRIVATE), "lbpcascade_frontalface.xml");
        try (InputStream in = context.getResources().openRawResource(R.raw.lbpcascade_frontalface);
             OutputStream out = new FileOutputStream(cascadeFile)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed copy is only logged; the classifier is still built from the file as it
            // stands.
            Log.e(TAG, "Cascade not copied", e);
        }
        classifier = new CascadeClassifier(cascadeFile.getAbsolutePath());
    }

    /**
     * Detects faces on gray and draws a rectangle round each on color, which is returned.
     */
    public Mat detectFaces(Mat gray, Mat color) {
        MatOfRect faces = new MatOfRect();
        // Default scale and neighbor settings are used. Rectangles found in gray are drawn at the
        // same coordinates in color, so the two Mats must have the same size.
        classifier.detectMultiScale(gray, faces);
        for (Rect face : faces.toArray()) {
            // Opaque green, 3 pixels thick, drawn in place; the same color object is returned.
            // This exact green is what the face test counts.
            Imgproc.rectangle(color, face.tl(), face.br(), new Scalar(0, 255, 0, 255), 3);
        }
        return color;
    }
}
