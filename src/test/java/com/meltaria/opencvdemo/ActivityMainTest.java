/*
 * Robolectric tests of the whole activity. Each test builds and sets up ActivityMain, drives the
 * floating button and chooser through shadows, and checks the preview bitmap, the button states,
 * the bar animation and recreation. The static helpers choose and shown are also used by
 * ProcessingModesTest, so a change to them affects both classes. Pictures are written as real JPEG
 * files in a temporary folder, with EXIF added afterwards, so BitmapUtilities reads them as it
 * would read any file.
 */
package com.meltaria.opencvdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    /**
     * Every processing button. All must be disabled until a picture is loaded and all enabled
     * after.
     */
    static final int[] BUTTONS = {R.id.Button_Color, R.id.Button_Gray, R.id.Button_HSV, R.id.Button_HSVFilter,
            R.id.Button_HSL, R.id.Button_Binary, R.id.Button_HistEq, R.id.Button_Blur, R.id.Button_FaceDetect,
            R.id.Button_Canny};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity. setup() runs it
     * through create, start and resume so its views exist.
     */
    ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
    ActivityMain activity = controller.get();

    /** Writes bitmap as a JPEG with the given EXIF orientation. */
    static File jpeg(File file, Bitmap bitmap, int orientation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 100 still alters colors slightly, which is why pixel checks here use
            // thresholds, not exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation tag is written after compressing, since compress writes none.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Taps the floating button and answers the chooser with the file's Uri. */
    static void choose(ActivityMain activity, File file) {
        activity.findViewById(R.id.fab).performClick();
        // The activity wraps the pick intent in a chooser, so the real intent sits in the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Answers the chooser's request with RESULT_OK, which runs onActivityResult and passes the
        // Uri on to the fragment.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static Bitmap shown(Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.IV_imagePreview)).getDrawable();
        // Null when nothing has been loaded.
        return drawable == null ? null : drawable.getBitmap();
    }

    static void assertButtonsEnabled(Activity activity, boolean enabled) {
        for (int id : BUTTONS) {
            assertEquals(enabled, activity.findViewById(id).isEnabled());
        }
    }

    /** A bitmap whose left half is red and right half blue. */
    static Bitmap redBlue(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // The clip limits the red fill to columns below width/2.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    @Test
    public void startsWithButtonsDisabledAndNoPicture() {
        assertButtonsEnabled(activity, false);
        assertNull(shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void chosenPictureShowsUprightAndEnablesButtons() throws IOException {
        // An 80x40 picture stored with ROTATE_90 must come out 40x80.
        choose(activity, jpeg(folder.newFile("turned.jpg"), redBlue(80, 40), ExifInterface.ORIENTATION_ROTATE_90));
        Bitmap bitmap = shown(activity);
        assertEquals(40, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        // Turned a quarter clockwise, the red left half is on top.
        assertTrue(Color.red(bitmap.getPixel(20, 10)) > 200 && Color.blue(bitmap.getPixel(20, 10)) < 50);
        // (20,70) lies in the lower half, where the blue right half ends up.
        assertTrue(Color.blue(bitmap.getPixel(20, 70)) > 200 && Color.red(bitmap.getPixel(20, 70)) < 50);
        assertButtonsEnabled(activity, true);
    }

    @Test
    public void largePictureIsDecodedToFitTheArea() throws IOException {
        // 2000x500 is wider than the test screen. The width check against the root view and the
        // 4:1 ratio, within 0.05, show the picture was shrunk with its aspect kept.
        choose(activity, jpeg(folder.newFile("large.jpg"), redBlue(2000, 500), ExifInterface.ORIENTATION_NORMAL));
        Bitmap bitmap = shown(activity);
        View fragment = activity.findViewById(R.id.IV_imagePreview).getRootView();
        assertTrue(bitmap.getWidth() + " wide", bitmap.getWidth() <= fragment.getWidth());
        assertEquals(4.0, (double) bitmap.getWidth() / bitmap.getHeight(), 0.05);
    }

    @Test
    public void missingFileLoadsNothing() {
        // The file was never created; the preview must stay empty and no exception may escape.
        choose(activity, new File(folder.getRoot(), "missing.jpg"));
        assertNull(shown(activity));
    }

    @Test
    public void tappingThePictureSlidesTheBarsAwayAndBack() {
        View top = activity.findViewById(R.id.hsvtop);
        View bottom = activity.findViewById(R.id.options);
        View fab = activity.findViewById(R.id.fab);
        activity.findViewById(R.id.IV_imagePreview).performClick();
        // Advances the main looper by a second so the slide animations finish before positions are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The top bar has moved up by its full height and the bottom bar down by its own.
        assertEquals(-top.getHeight(), top.getTranslationY(), 0);
        assertEquals(bottom.getHeight(), bottom.getTranslationY(), 0);
        assertEquals(View.GONE, fab.getVisibility());
        activity.findViewById(R.id.IV_imagePreview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, top.getTranslationY(), 0);
        assertEquals(0, bottom.getTranslationY(), 0);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void recreatedActivityShowsTheSourcePictureAgain() throws IOException {
        choose(activity, jpeg(folder.newFile("picture.jpg"), redBlue(80, 40), ExifInterface.ORIENTATION_NORMAL));
        Bitmap source = shown(activity);
        activity.findViewById(R.id.Button_Gray).performClick();
        // Gray changed the shown bitmap, so a match with source after recreation proves the source
        // was restored, not the last processed view.
        assertFalse(source.sameAs(shown(activity)));
        // recreate() destroys and rebuilds the activity through saved state and returns a new
        // ActivityMain.
        ActivityMain recreated = controller.recreate().get();
        assertTrue(source.sameAs(shown(recreated)));
    }
}
