/*
 * Wraps one Android bitmap, converted once to an RGBA OpenCV Mat, and derives new same-size
 * ARGB_8888 bitmaps from it through color conversions, thresholding, HSV range filtering,
 * histogram equalization, blurs, channel extraction, Canny edges and face detection. Gray and HSV
 * versions are cached lazily in fields: methods test empty() before converting, so the first
 * caller pays for the conversion and later ones reuse it. The threshold type, HSV bounds and L2
 * gradient flag are stored in fields and read by the next operation that needs them.
 */
package com.meltaria.opencvdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageProcessing {
    public static final int BLUR_SIZE_MAX = 33;
    private static final String TAG = "PDI";
    /**
     * Read once in the constructor; every output bitmap is created at this size, which matToBitmap
     * requires to match the Mat.
     */
    public int imageWidth;
    public int imageHeight;
    /**
     * Public so callers can change the bounds directly; GetFilteredColor reads them at call time.
     */
    public HSVFilter hsvFilter;
    /**
     * Holds an Imgproc THRESH_* flag rather than the enum, so GetBinary can pass it straight to
     * threshold.
     */
    private int tresholdTypeCurrent;
    /**
     * grayScale and HSVImage are lazy caches: empty until first converted, then reused by later
     * calls.
     */
    private Mat grayScale;
    private Mat Binary;
    /**
     * No method writes to this after the constructor, so each operation starts from the original
     * pixels.
     */
    private Mat RGBAImage;
    private Mat HSVImage;
    private FaceDetector faceDetector;
    /**
     * Passed to Canny; true measures gradient magnitude with the L2 norm, false with the cheaper
     * L1 sum.
     */
    boolean L2Gradient;

    public void setTresholdType(TresholdType tresholdType) {
        switch (tresholdType) {
            case BINARY:
                this.tresholdTypeCurrent = Imgproc.THRESH_BINARY;
                break;
            case BINRARY_INV:
                this.tresholdTypeCurrent = Imgproc.THRESH_BINARY_INV;
                break;
            case TRUNC:
                this.tresholdTypeCurrent = Imgproc.THRESH_TRUNC;
                break;
            case TOZERO:
                this.tresholdTypeCurrent = Imgproc.THRESH_TOZERO;
                break;
            case TOZERO_INV:
                this.tresholdTypeCurrent = Imgproc.THRESH_TOZERO_INV;
                break;
        }
    }

    /**
     * bitmapToMat yields a four-channel RGBA Mat; the other Mats start empty, which is exactly
     * what the lazy empty() checks rely on.
     */
    public ImageProcessing(Bitmap inputBitmap, Context context) {
        faceDetector = new FaceDetector(context);
        grayScale = new Mat();
        Binary = new Mat();
        RGBAImage = new Mat();
        HSVImage = new Mat();
        Utils.bitmapToMat(inputBitmap, RGBAImage);

        imageWidth = RGBAImage.width();
        imageHeight = RGBAImage.height();
        tresholdTypeCurrent = Imgproc.THRESH_BINARY;
        hsvFilter = new HSVFilter();
        L2Gradient = true;
    }

    /**
     * Always reconverts and overwrites the gray cache, which later gray-based methods then reuse.
     */
    public Bitmap GetGray() {
        Imgproc.cvtColor(RGBAImage, grayScale, Imgproc.COLOR_RGB2GRAY);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(grayScale, bmp);
        return bmp;
    }

    /**
     * Stores a clone as the HSV cache, replacing any earlier one; the bitmap shows the H, S and V
     * bytes as red, green and blue, so its colors are not natural.
     */
    public Bitmap GetHSV() {
        Mat hsvMat = new Mat();
        Imgproc.cvtColor(RGBAImage, hsvMat, Imgproc.COLOR_RGB2HSV);
        HSVImage = hsvMat.clone();
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(hsvMat, bmp);
        return bmp;
    }

    /**
     * Not cached; the HLS bytes are shown in hue, lightness, saturation order as red, green, blue.
     */
    public Bitmap GetHSL() {
        Mat hslMat = new Mat();
        Imgproc.cvtColor(RGBAImage, hslMat, Imgproc.COLOR_RGB2HLS);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(hslMat, bmp);
        return bmp;
    }

    /**
     * With BINARY and threshold 128, a gray of 200 becomes 255 and a gray of 128 or 100 becomes 0,
     * since only values strictly above the threshold get the 255 maximum.
     */
    public Bitmap GetBinary(int threshold) {
        if (grayScale.empty()) Imgproc.cvtColor(RGBAImage, grayScale, Imgproc.COLOR_RGB2GRAY);
        Bitmap BinaryBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Imgproc.threshold(grayScale, Binary, threshold, 255, this.tresholdTypeCurrent);
        Utils.matToBitmap(Binary, BinaryBitmap);
        return BinaryBitmap;
    }

    public Bitmap GetFilteredColor() {
        if (HSVImage.empty()) Imgproc.cvtColor(RGBAImage, HSVImage, Imgproc.COLOR_RGB2HSV);
        Mat mask = new Mat();
        Log.e(TAG, "LIMITS: " + hsvFilter.getMinLimit() + "," + hsvFilter.getUpperLimit());
        // inRange marks a pixel only when all three channels lie within their inclusive bounds;
        // ANDing the image with itself under that mask keeps the marked pixels' original colors.
        Core.inRange(HSVImage, hsvFilter.getMinLimit(), hsvFilter.getUpperLimit(), mask);
        Mat output = new Mat();
        Core.bitwise_and(RGBAImage, RGBAImage, output, mask);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * Writes to a separate Mat, so the cached gray image stays unequalized for other methods.
     */
    public Bitmap GetEqualizedHistrogramGray() {
        if (grayScale.empty()) Imgproc.cvtColor(RGBAImage, grayScale, Imgproc.COLOR_RGB2GRAY);
        Mat output = new Mat();
        Imgproc.equalizeHist(grayScale, output);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }


    /**
     * Equalizes only the value plane, raising contrast while keeping hue and saturation unchanged.
     */
    public Bitmap GetEqualizedHistrogramCOLOR() {
        if (HSVImage.empty()) {
            Imgproc.cvtColor(RGBAImage, HSVImage, Imgproc.COLOR_RGB2HSV);
        }
        List<Mat> channels = new ArrayList<>(HSVImage.channels());
        // split produces separate Mats, so equalizing the value plane in place leaves the HSV
        // cache untouched.
        Core.split(HSVImage, channels);
        Mat Value = channels.get(2);
        Imgproc.equalizeHist(Value, Value);
        Mat output = new Mat();
        Core.merge(channels, output);
        Imgproc.cvtColor(output, output, Imgproc.COLOR_HSV2RGB);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);

        return bmp;
    }

    /**
     * Box filter averaging a size-by-size window; for example size 5 averages 25 neighbors. Size
     * must be positive.
     */
    public Bitmap GetBlurImage(int size) {
        Size Ksize = new Size(size, size);
        Mat output = new Mat();
        Imgproc.blur(RGBAImage, output, Ksize);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }


    /**
     * OpenCV requires an odd aperture greater than 1, such as 3, 5 or 7.
     */
    public Bitmap GetMedianImage(int size) {
        Mat output = new Mat();
        Imgproc.medianBlur(RGBAImage, output, size);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * A sigma of 0 lets OpenCV derive the sigma from the kernel size, which must be odd and
     * positive.
     */
    public Bitmap GetGausianImage(int size) {
        Mat output = new Mat();
        Size ksize = new Size(size, size);
        Imgproc.GaussianBlur(RGBAImage, output, ksize, 0);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    public Bitmap DetectFaces() {
        if (grayScale.empty()) {
            Imgproc.cvtColor(RGBAImage, grayScale, Imgproc.COLOR_RGB2GRAY);
        }
        Log.e(TAG, "Face Button pressed");
        // Clones are passed so nothing the detector does to its inputs reaches the gray cache or
        // the source; the returned Mat must match the source size for matToBitmap.
        Mat output = faceDetector.detectFaces(grayScale.clone(), RGBAImage.clone());
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * Builds a three-channel image that keeps one color plane and zeroes the other two, so RED
     * yields a red-tinted picture. Splitting the RGBA Mat gives planes in R, G, B, A order, and
     * alpha is dropped.
     */
    public Bitmap getChannel(ChannelColor chan) {

        List<Mat> channelsRGBA = new ArrayList<>(3);
        List<Mat> newRGB = new ArrayList<>(3);

        // One zero plane fills both blanked slots; merge only reads it, so sharing it is fine.
        Mat emptyImage = Mat.zeros(imageHeight, imageWidth, CvType.CV_8UC1);
        Core.split(RGBAImage, channelsRGBA);

        switch (chan) {
            case BLUE:
                Mat channel = channelsRGBA.get(2);
                newRGB.add(0, emptyImage);
                newRGB.add(1, emptyImage);
                newRGB.add(2, channel);
                break;
            case RED:
                channel = channelsRGBA.get(0);
                newRGB.add(0, channel);
                newRGB.add(1, emptyImage);
                newRGB.add(2, emptyImage);
                break;
            case GREEN:
                channel = channelsRGBA.get(1);
                newRGB.add(0, emptyImage);
                newRGB.add(1, channel);
                newRGB.add(2, emptyImage);
                break;
        }

        Mat output = new Mat();
        Core.merge(newRGB, output);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * Returns one plane as a grayscale bitmap; because 8-bit OpenCV hue spans 0 to 179, the hue
     * view never reaches full white.
     */
    public Bitmap getChannel(ChannelHSV chan) {
        if (HSVImage.empty()) {
            Imgproc.cvtColor(RGBAImage, HSVImage, Imgproc.COLOR_RGB2HSV);
        }
        List<Mat> channelsHSV = new ArrayList<>(3);

        Core.split(HSVImage, channelsHSV);

        Mat output = new Mat();

        switch (chan) {
            case Value:
                output = channelsHSV.get(2);
                break;
            case Hue:
                output = channelsHSV.get(0);
                break;
            case Saturation:
                output = channelsHSV.get(1);
                break;
        }
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * Not cached. HLS stores lightness at index 1 and saturation at index 2, hence Light maps to 1
     * and Saturation to 2.
     */
    public Bitmap getChannel(ChannelHSL chan) {
        Mat hsl = new Mat();
        Imgproc.cvtColor(RGBAImage, hsl, Imgproc.COLOR_RGB2HLS);
        List<Mat> channelsHSL = new ArrayList<>(3);
        Core.split(hsl, channelsHSL);
        Mat output = new Mat();

        switch (chan) {
            case Light:
                output = channelsHSL.get(1);
                break;
            case Hue:
                output = channelsHSL.get(0);
                break;
            case Saturation:
                output = channelsHSL.get(2);
                break;
        }

        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;

    }

    public void setL2Gradient(boolean l2Gradient) {
        L2Gradient = l2Gradient;
    }

    /**
     * A 3x3 box blur first suppresses noise edges. The high threshold is three times the low one,
     * so 50 gives 50 and 150: gradients above 150 start edges, and those between 50 and 150
     * survive only when connected to one.
     */
    public Bitmap getCannyEdges(int lowThreshold) {
        if (grayScale.empty()) {
            Imgproc.cvtColor(RGBAImage, grayScale, Imgproc.COLOR_RGB2GRAY);
        }
        Mat detected_edges = new Mat();
        Size Ksize = new Size(3, 3);
        Imgproc.blur(grayScale, detected_edges, Ksize);
        Imgproc.Canny(detected_edges, detected_edges, lowThreshold, lowThreshold * 3, 3, L2Gradient);
        Mat output = Mat.zeros(imageHeight, imageWidth, CvType.CV_8UC1);
        // copyTo reallocates output to the source's four-channel type and zero-fills it, so
        // non-edge pixels come out black and edge pixels keep their original color.
        RGBAImage.copyTo(output, detected_edges);
        Bitmap bmp = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(output, bmp);
        return bmp;
    }

    /**
     * Selects which HSV plane getChannel returns.
     */
    public static enum ChannelHSV {
        Hue,
        Saturation,
        Value
    }

    public static enum ChannelHSL {
        Hue,
        Saturation,
        Light
    }

    /**
     * Each name maps, in setTresholdType, to the OpenCV threshold flag of matching meaning.
     */
    public static enum TresholdType {
        BINARY,
        BINRARY_INV,
        TRUNC,
        TOZERO,
        TOZERO_INV
    }

    /**
     * Selects the color plane getChannel keeps; the other two are zeroed.
     */
    public static enum ChannelColor {
        RED,
        GREEN,
        BLUE,
    }
}
