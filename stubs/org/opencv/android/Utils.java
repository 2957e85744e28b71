/*
 * Stand-in for OpenCV's Android Utils, whose native part needs Android's bitmap API: converts
 * between Bitmap pixels and Mat in Java. Mats from bitmaps are RGBA (CV_8UC4); Mats written to
 * bitmaps may be CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) of the bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[i * 4] = (byte) (pixels[i] >> 16);
            rgba[i * 4 + 1] = (byte) (pixels[i] >> 8);
            rgba[i * 4 + 2] = (byte) pixels[i];
            rgba[i * 4 + 3] = (byte) (pixels[i] >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int type = mat.type();
        // In this stub a size or channel-type mismatch throws IllegalArgumentException, while
        // OpenCV's Utils reports such a mismatch as a CvException from its native code.
        if (mat.cols() != bmp.getWidth() || mat.rows() != bmp.getHeight()
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        int channels = mat.channels();
        byte[] data = new byte[(int) mat.total() * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[(int) mat.total()];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * channels] & 0xff;
            int g = channels == 1 ? r : data[i * channels + 1] & 0xff;
            int b = channels == 1 ? r : data[i * channels + 2] & 0xff;
            int a = channels == 4 ? data[i * channels + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
