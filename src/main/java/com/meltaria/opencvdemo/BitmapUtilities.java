/*
 * Reads a picture file's EXIF orientation and then decodes the file once for its size alone. From
 * the upright size it picks a power-of-two sample size, decodes again at that size, and finally
 * rotates and scales the result into one new bitmap. Nothing is kept between calls.
 */
package com.meltaria.opencvdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Decodes pictures for display.
 */
public class BitmapUtilities {
    private static final String TAG = "BitmapUtilities";

    /**
     * Decodes the file at the Uri's path no larger than width x height, aspect kept, and turns it
     * upright by its EXIF orientation tag.
     */
    public static Bitmap getBitmapWithCorrectedOrientation(Uri imageUri, Context context, int width, int height) {
        // Only the Uri's path is read, so the Uri must name a file on disk.
        String path = imageUri.getPath();
        int rotation = 0;
        try {
            // Mirrored and other orientation values match no case and leave rotation at 0. A file
            // whose EXIF cannot be read is only logged and is also treated as 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "No EXIF data: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Upright size of the file. The sample size doubles only while the picture it decodes
        // still covers the area, so the decoded bitmap is never smaller than the area.
        int uprightWidth = rotation % 180 == 0 ? options.outWidth : options.outHeight;
        int uprightHeight = rotation % 180 == 0 ? options.outHeight : options.outWidth;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Example: a 2000x500 file for a 400x100 area: 1000>=400 and 250>=100 gives 2, then
        // 500>=400 and 125>=100 gives 4, then 250<400 stops, so the file decodes at 500x125.
        while (uprightWidth / (options.inSampleSize * 2) >= width && uprightHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        // Area over decoded size, where decoded size is roughly upright size over inSampleSize. In
        // the example, min(400*4/2000, 100*4/500) = 0.8, giving 400x100. The cap at 1 means small
        // pictures are never enlarged.
        float scale = Math.min(1f, Math.min((float) width * options.inSampleSize / uprightWidth,
                (float) height * options.inSampleSize / uprightHeight));
        Matrix matrix = new Matrix();
        // The scale is uniform, so applying the rotation first does not change the output size;
        // filter true smooths the scaled pixels.
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }
}
