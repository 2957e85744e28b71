/*
 * Before each test a 50x20 PNG of five vertical stripes is written and loaded through the
 * activity's chooser, and source keeps the bitmap as first shown. Tests then press a mode button,
 * pick popup items through ShadowPopupMenu and move the seekbar by calling its listener directly.
 * They check pixels read from row 10 at stripe centers. PNG keeps colors exact, so checks compare
 * exact values or values within one. A photo from the test resources is loaded for the two modes
 * that need real detail.
 */
package com.meltaria.opencvdemo;

import static com.meltaria.opencvdemo.ActivityMainTest.choose;
import static com.meltaria.opencvdemo.ActivityMainTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Each mode of the fragment, run through its buttons, popup menus and seekbar on a loaded picture. */
@RunWith(RobolectricTestRunner.class)
public class ProcessingModesTest {
    /**
     * Indexes into STRIPES, passed to stripe() to read the middle of a band.
     */
    private static final int RED = 0, GREEN = 1, BLUE = 2, WHITE = 3, DARK = 4;
    /** Stripes 10 pixels wide, in the order of the indexes above. */
    private static final int[] STRIPES = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.rgb(60, 60, 60)};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
    Bitmap source;

    @Before
    public void loadStripes() throws IOException {
        // Five stripes of 10 columns each, identical down all 20 rows.
        Bitmap stripes = Bitmap.createBitmap(STRIPES.length * 10, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < stripes.getWidth(); x++) {
            for (int y = 0; y < stripes.getHeight(); y++) {
                stripes.setPixel(x, y, STRIPES[x / 10]);
            }
        }
        File file = folder.newFile("stripes.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        load(file);
    }

    private void load(File file) {
        choose(activity, file);
        source = shown(activity);
    }

    private void loadFace() throws IOException {
        File file = new File(folder.getRoot(), "face.jpg");
        try (InputStream in = getClass().getResourceAsStream("/face.jpg")) {
            Files.copy(in, file.toPath());
        }
        load(file);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void pick(int itemId) {
        // Acts on the most recently shown popup, so the click that opens the wanted menu must come
        // first, or an earlier menu is used. It fails if the item is not handled.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0));
    }

    private SeekBar bar() {
        return activity.findViewById(R.id.seekBar);
    }

    private void drag(int progress) {
        // setProgress alone reports the change as not from the user, so the listener is called by
        // hand in the order of a finger drag. The touch is ended separately in release(), so the
        // blur test can see the state before it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar()).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar());
        bar().setProgress(progress);
        listener.onProgressChanged(bar(), progress, true);
    }

    private void release() {
        shadowOf(bar()).getOnSeekBarChangeListener().onStopTrackingTouch(bar());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int at(int x) {
        return shown(activity).getPixel(x, 10);
    }

    private int stripe(int index) {
        // Column index*10+5 is the stripe's center; for example, DARK (4) reads x=45, away from
        // the edges that blur and Canny alter.
        return at(index * 10 + 5);
    }

    private static void assertRgb(int r, int g, int b, int pixel) {
        String rgb = Color.red(pixel) + "," + Color.green(pixel) + "," + Color.blue(pixel);
        // Allows one step per channel for rounding in the color conversions; on failure, the
        // message gives the actual r,g,b.
        assertTrue(rgb, Math.abs(Color.red(pixel) - r) <= 1 && Math.abs(Color.green(pixel) - g) <= 1
                && Math.abs(Color.blue(pixel) - b) <= 1);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int count(Bitmap bitmap, int color) {
        return (int) Arrays.stream(pixels(bitmap)).filter(p -> p == color).count();
    }

    @Test
    public void colorShowsTheOriginalAndEachChannelAlone() {
        int[] items = {R.id.channel_red, R.id.channel_green, R.id.channel_blue};
        // ARGB masks that keep alpha and one channel. Green 0xFF00FF00 under the red mask gives
        // 0xFF000000, opaque black.
        int[] masks = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        for (int i = 0; i < items.length; i++) {
            // The menu is reopened on every round because pick uses the latest popup.
            click(R.id.Button_Color);
            pick(items[i]);
            int[] shown = pixels(shown(activity));
            int[] original = pixels(source);
            for (int p = 0; p < shown.length; p++) {
                assertEquals(original[p] & masks[i], shown[p]);
            }
        }
        click(R.id.Button_Color);
        pick(R.id.channels_RGB);
        assertArrayEquals(pixels(source), pixels(shown(activity)));
    }

    @Test
    public void grayHasEqualChannels() {
        click(R.id.Button_Gray);
        for (int pixel : pixels(shown(activity))) {
            assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
        }
        // The usual luma weights give green 0.587*255 ≈ 150.
        assertRgb(150, 150, 150, stripe(GREEN));
    }

    @Test
    public void hsvAndItsChannels() {
        click(R.id.Button_HSV);
        // HSV values are shown as if they were RGB. OpenCV's 8-bit hue is the angle in degrees
        // halved, so green at 120 degrees reads 60 and blue at 240 reads 120. The dark gray has no
        // saturation and a value of 60.
        assertRgb(60, 255, 255, stripe(GREEN));
        assertRgb(120, 255, 255, stripe(BLUE));
        assertRgb(0, 0, 60, stripe(DARK));
        pick(R.id.channel_hue);
        // A single-channel pick shows that channel as gray, so green's hue of 60 appears as
        // 60,60,60.
        assertRgb(60, 60, 60, stripe(GREEN));
        pick(R.id.channel_saturation);
        assertRgb(255, 255, 255, stripe(GREEN));
        assertRgb(0, 0, 0, stripe(DARK));
        pick(R.id.channel_value);
        assertRgb(60, 60, 60, stripe(DARK));
        assertRgb(255, 255, 255, stripe(WHITE));
    }

    @Test
    public void hslAndItsChannels() {
        click(R.id.Button_HSL);
        // Shown in OpenCV's HLS order: hue, lightness, saturation. Pure green has lightness
        // (255+0)/2, rounded to 128, and full saturation; the dark gray has lightness 60 and no
        // saturation.
        assertRgb(60, 128, 255, stripe(GREEN));
        assertRgb(120, 128, 255, stripe(BLUE));
        assertRgb(0, 60, 0, stripe(DARK));
        pick(R.id.channel_HSL_H);
        assertRgb(60, 60, 60, stripe(GREEN));
        assertRgb(120, 120, 120, stripe(BLUE));
        pick(R.id.channel_HSL_S);
        assertRgb(255, 255, 255, stripe(GREEN));
        assertRgb(0, 0, 0, stripe(DARK));
        pick(R.id.channel_HSL_L);
        assertRgb(128, 128, 128, stripe(GREEN));
        assertRgb(60, 60, 60, stripe(DARK));
    }

    @Test
    public void thresholdStartsAt200AndFollowsTheBarAndTheType() {
        click(R.id.Button_Binary);
        // Threshold mode starts at 200: white (255) passes, while green, whose gray is 150, does
        // not.
        assertEquals(200, bar().getProgress());
        assertEquals("200", text(R.id.seekBarValue));
        for (int pixel : pixels(shown(activity))) {
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
        }
        assertEquals(Color.WHITE, stripe(WHITE));
        assertEquals(Color.BLACK, stripe(GREEN));
        // At 70 the gray values decide: green 150 and red about 76 pass, while blue about 29 and
        // dark 60 do not.
        drag(70);
        assertEquals("70", text(R.id.seekBarValue));
        assertEquals(Color.WHITE, stripe(GREEN));
        assertEquals(Color.WHITE, stripe(RED));
        assertEquals(Color.BLACK, stripe(BLUE));
        assertEquals(Color.BLACK, stripe(DARK));
        // Changing the type keeps the bar at 70 and inverts the result.
        pick(R.id.treshold_binary_inv);
        assertEquals(70, bar().getProgress());
        assertEquals(Color.BLACK, stripe(GREEN));
        assertEquals(Color.WHITE, stripe(DARK));
    }

    @Test
    public void colorFilterBlacksOutPixelsOutsideTheBounds() {
        click(R.id.Button_HSVFilter);
        assertEquals("Hue Min:", text(R.id.seekBarTitle));
        assertEquals(360, bar().getMax());
        // With the starting bounds nothing is filtered, so the image equals the source exactly.
        assertArrayEquals(pixels(source), pixels(shown(activity)));
        pick(R.id.Vmin);
        drag(100);
        // A value minimum of 100 drops the dark stripe (value 60). The expected pixel is 0, so
        // dropped pixels lose their alpha too; they are not opaque black.
        assertEquals(0, stripe(DARK));
        assertEquals(Color.WHITE, stripe(WHITE));
        pick(R.id.Smin);
        // At a saturation minimum of 100 the white stripe, which has none, is dropped, while
        // saturated red and blue stay exact.
        assertEquals(255, bar().getMax());
        drag(100);
        assertEquals(0, stripe(WHITE));
        assertEquals(0, stripe(DARK));
        assertEquals(Color.RED, stripe(RED));
        assertEquals(Color.BLUE, stripe(BLUE));
        pick(R.id.Hmax);
        // A hue maximum of 10 keeps red, at hue 0, and drops blue.
        drag(10);
        assertEquals(Color.RED, stripe(RED));
        assertEquals(0, stripe(BLUE));
    }

    @Test
    public void histogramEqualizationInColorAndGray() {
        click(R.id.Button_HistEq);
        assertRgb(0, 0, 0, stripe(DARK));
        assertRgb(255, 0, 0, stripe(RED));
        pick(R.id.Hist_eq_Gray);
        int[] values = new int[STRIPES.length];
        for (int i = 0; i < values.length; i++) {
            int pixel = stripe(i);
            assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
            values[i] = Color.red(pixel);
        }
        // The gray values rank blue 29, dark 60, red 76, green 150, white 255. Equalizing five
        // bands of equal size spreads them to 0, 64, 128, 191 and 255 in that rank order.
        assertArrayEquals(new int[]{128, 191, 0, 255, 64}, values);
    }

    @Test
    public void blurKindsAndKernelSetOnRelease() {
        click(R.id.Button_Blur);
        assertEquals("3", text(R.id.seekBarValue));
        // x=9 is the last red column. The default 3-wide box averages two red and one green:
        // 255*2/3 = 170 and 255/3 = 85.
        assertRgb(170, 85, 0, at(9));
        pick(R.id.blut_median);
        // A 3-wide median takes the majority, red.
        assertRgb(255, 0, 0, at(9));
        pick(R.id.blur_gaussian);
        // The Gaussian's 1:2:1 weights give 191,64 at the edge and leave x=8, two columns from
        // green, pure red.
        assertRgb(191, 64, 0, at(9));
        assertRgb(255, 0, 0, at(8));
        drag(4);
        assertEquals("11", text(R.id.seekBarValue));
        // The new kernel of 11 is applied only on release. After that, x=8 reaches the green
        // stripe at x=10.
        release();
        assertTrue(Color.green(at(8)) > 20);
    }

    @Test
    public void faceDetectionFramesTheFaceAndLeavesOtherPicturesAlone() throws IOException {
        click(R.id.Button_FaceDetect);
        // The stripes hold no face, so the picture must come back unchanged.
        assertArrayEquals(pixels(source), pixels(shown(activity)));
        loadFace();
        click(R.id.Button_FaceDetect);
        // Exact opaque green is counted against the source, since the photo may already hold some.
        // More than 500 new pixels means a 3-thick rectangle was drawn.
        assertTrue(count(shown(activity), Color.GREEN) - count(source, Color.GREEN) > 500);
    }

    @Test
    public void cannyEdgesFollowTheBarAndTheL2Item() throws IOException {
        loadFace();
        click(R.id.Button_Canny);
        assertEquals("50", text(R.id.seekBarValue));
        int[] original = pixels(source);
        int[] edges = pixels(shown(activity));
        for (int p = 0; p < edges.length; p++) {
            // Canny output acts as a mask: edge pixels keep the source color and all others become
            // 0.
            assertTrue(edges[p] == 0 || edges[p] == original[p]);
        }
        int at50 = edges.length - count(shown(activity), 0);
        assertTrue(at50 > 0);
        drag(100);
        assertEquals("100", text(R.id.seekBarValue));
        int at100 = edges.length - count(shown(activity), 0);
        // A higher threshold keeps fewer edges.
        assertTrue(at100 < at50);
        pick(R.id.CannyL2Gradient);
        // After the pick the item reads unchecked, and more edges pass at the same threshold of
        // 100. The L1 norm |gx|+|gy| is never below the L2 norm, so more gradients clear the
        // threshold.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.CannyL2Gradient).isChecked());
        assertTrue(edges.length - count(shown(activity), 0) > at100);
    }
}
