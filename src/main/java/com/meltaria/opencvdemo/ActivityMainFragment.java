/*
 * Shows a picked image and lets the user switch it between processed views produced by
 * ImageProcessing: color channels, gray, HSV and HSL, thresholding, HSV range filtering, histogram
 * equalization, blur, face detection and Canny edges. Buttons, popup menus and one shared seek bar
 * drive these views. The host activity hands in an image URI through passImageUriToFragment, which
 * decodes a bitmap sized to the view and builds the ImageProcessing instance that every handler
 * then calls. A single status field records which view is on screen, and button guards,
 * setSeekBarLimits and the seek bar listener all branch on it, so the bar's range, title and
 * meaning change with it. Slider-driven views recompute while the thumb is dragged, and blur
 * recomputes only when it is released. The status and the source bitmap are saved with the
 * instance state and read back in onActivityCreated.
 */
package com.meltaria.opencvdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

/**
 * Acts both as the activity's FragmentComunicator and as the listener for every popup menu, so all
 * menu selections arrive in onMenuItemClick and are told apart there by item id.
 */
public class ActivityMainFragment extends Fragment implements FragmentComunicator, PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "MeasureActivityTag";
    private static final String LIFECYCLE_TAG = "FragmentLifeCicle";
    /**
     * Set in onAttach from the host activity; used here only to hide or show the floating button
     * when the menu panels slide.
     */
    private ActivityComunicator activityCommunicator;
    /**
     * Null until passImageUriToFragment receives an existing file. Every processing call goes
     * through this instance, and the HSV filter bounds are kept in its hsvFilter.
     */
    ImageProcessing imageProcessing;
    /**
     * Top and bottom menu panels, slid out of view and back by tapping the image.
     */
    View menuUp;
    View menuDown;
    /**
     * True while the menu panels are on screen; starts true in onCreateView and flips on each
     * image tap.
     */
    boolean isShowingMenu;
    /**
     * The host activity, captured in onAttach. configButton needs it to build the PopupMenus, so
     * onAttach must run before onCreateView.
     */
    private Context context;
    /**
     * Bitmap decoded from the picked image or restored from saved state. The COLOR view shows it
     * unchanged, and so do the blur states and unmatched states of the slider while the thumb
     * moves.
     */
    private Bitmap imageViewBitmap;
    /**
     * Root view of the inflated layout; its measured size sets the decode target in
     * getAreaForImage.
     */
    private View fragmentGlobalView;
    private ImageView imageview;
    private Button buttonColor;
    private Button buttonGray;
    private Button buttonHSV;
    private Button buttonBinary;
    private Button buttonHSL;
    private Button buttonHSVFilter;
    private Button buttonHistogramEq;
    private Button buttonBlur;
    private Button buttonFace;
    private Button buttonCanny;
    /**
     * One bar shared by the binary threshold, Canny, the six HSV filter bounds and the blur kernel
     * size; what its progress means depends on status.
     */
    private SeekBar seekbar;
    private TextView seekbarTitle;
    private TextView seekBarValue;
    /**
     * Current view mode. NONE means no image is loaded, and every button handler checks it before
     * touching imageProcessing.
     */
    private Status status;


    /**
     * Inflates the layout, looks up every view, wires the handlers, and starts in NONE with the
     * bar hidden and the buttons disabled, so no processing can run before an image arrives.
     * imageProcessing is reset to null here, so a recreated view has no processor until
     * passImageUriToFragment builds one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(LIFECYCLE_TAG, "On create View Called");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_activity_main, container, false);
        fragmentGlobalView = fragmentView;
        imageview = fragmentView.findViewById(R.id.IV_imagePreview);

        buttonColor = fragmentView.findViewById(R.id.Button_Color);
        buttonGray = fragmentView.findViewById(R.id.Button_Gray);
        buttonHSV = fragmentView.findViewById(R.id.Button_HSV);
        buttonHSVFilter = fragmentView.findViewById(R.id.Button_HSVFilter);
        buttonHSL = fragmentView.findViewById(R.id.Button_HSL);
        buttonBinary = fragmentView.findViewById(R.id.Button_Binary);
        buttonHistogramEq = fragmentView.findViewById(R.id.Button_HistEq);
        buttonBlur = fragmentView.findViewById(R.id.Button_Blur);
        buttonFace = fragmentView.findViewById(R.id.Button_FaceDetect);
        buttonCanny = fragmentView.findViewById(R.id.Button_Canny);

        seekbar = fragmentView.findViewById(R.id.seekBar);
        seekbarTitle = fragmentView.findViewById(R.id.seekBarTitle);
        seekBarValue = fragmentView.findViewById(R.id.seekBarValue);
        menuUp = fragmentView.findViewById(R.id.hsvtop);
        menuDown = fragmentView.findViewById(R.id.options);
        imageProcessing = null;
        isShowingMenu = true;
        BarGone();
        configButton();
        // The buttons stay disabled until passImageUriToFragment enables them.
        disableAllButtons();
        status = Status.NONE;
        return fragmentView;

    }

    /**
     * Uses INVISIBLE rather than GONE, so the bar, its title and its value keep their layout space
     * and the rest of the screen does not shift when the bar comes and goes.
     */
    private void BarGone() {
        seekbar.setVisibility(View.INVISIBLE);
        seekBarValue.setVisibility(View.INVISIBLE);
        seekbarTitle.setVisibility(View.INVISIBLE);
    }

    private void BarAppear() {
        seekbar.setVisibility(View.VISIBLE);
        seekBarValue.setVisibility(View.VISIBLE);
        seekbarTitle.setVisibility(View.VISIBLE);

    }

    /**
     * Called by the activity through FragmentComunicator. A URI is decoded only when its path
     * names an existing file: the bitmap is scaled to getAreaForImage, its orientation is
     * corrected, it is wrapped in a new ImageProcessing and shown, and status becomes COLOR. The
     * buttons are enabled whenever the URI is non-null, even if the file is missing. In that case
     * status keeps its old value, so with NONE the guarded handlers do nothing.
     */
    @Override
    public void passImageUriToFragment(Uri imageUri) {

        if (imageUri != null) {
            // Only the path part of the URI is used to locate the file.
            File file = new File(imageUri.getPath());
            if (file.exists()) {
                Point AreaForImage = getAreaForImage();
                imageViewBitmap = BitmapUtilities.getBitmapWithCorrectedOrientation(imageUri, context, AreaForImage.x, AreaForImage.y);
                // Replaces any earlier processor; from here on all handlers read from this one.
                imageProcessing = new ImageProcessing(imageViewBitmap, context);
                status = Status.COLOR;
                imageview.setImageBitmap(imageViewBitmap);
                imageview.invalidate();
            } else {
                Log.e(TAG, "File does not exists: " + imageUri);
            }
            enableAllButtons();

        } else {
            Log.e(TAG, "Error restoring image");
        }
    }

    /**
     * Links the fragment and the activity both ways. The activity is cast to ActivityComunicator
     * for the hideFab calls, and the fragment registers itself in the activity's
     * fragmentCommunicator field so image URIs can be passed in. Both casts require the host to be
     * ActivityMain; any other host throws ClassCastException. The stored context comes from
     * getActivity, not from the parameter.
     */
    @Override
    public void onAttach(Context context) {
        Log.e(LIFECYCLE_TAG, "On attach called");
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        this.context = activity;
        activityCommunicator = (ActivityComunicator) activity;
        ((ActivityMain) activity).fragmentCommunicator = this;
    }

    /**
     * Returns the space the image may fill: the root view's full width, and its height less two
     * action bar heights. Example: a 1080x1920 root with a 168 px action bar gives 1080x1584. If
     * the action bar size cannot be resolved it is -1, so the height grows by 2.
     */
    private Point getAreaForImage() {
        int actionBarHeight = getActionBarSize();
        int requiredWidth = fragmentGlobalView.getWidth();
        int requiredHeight = fragmentGlobalView.getHeight() - actionBarHeight * 2;
        return new Point(requiredWidth, requiredHeight);
    }

    /**
     * Resolves the theme's actionBarSize attribute and converts it to pixels with the display
     * metrics. Returns -1 when the theme does not define it.
     */
    private int getActionBarSize() {
        int appbarsize = -1;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            appbarsize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return appbarsize;
    }

    /**
     * Builds one PopupMenu for each button that has options, all sending their choices to
     * onMenuItemClick, then sets the click handlers for the buttons, the image and the seek bar.
     * Each button handler checks status first. Handlers whose guard also excludes their own state
     * skip recomputing on a repeat click, and some of them still reopen their popup.
     */
    private void configButton() {
        final PopupMenu popupColorChannels = new PopupMenu(context, buttonColor);
        popupColorChannels.setOnMenuItemClickListener(this);
        popupColorChannels.inflate(R.menu.menu_color_channels);
        buttonColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the unprocessed bitmap. No recompute is needed, because
                // imageViewBitmap is kept as decoded.
                if (status != Status.NONE) {
                    imageview.setImageBitmap(imageViewBitmap);
                    imageview.invalidate();
                    status = Status.COLOR;
                    BarGone();
                    popupColorChannels.show();
                }


            }
        });

        final PopupMenu popupCanny = new PopupMenu(context, buttonCanny);
        popupCanny.setOnMenuItemClickListener(this);
        popupCanny.inflate(R.menu.menu_canny);
        buttonCanny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status != Status.NONE) {
                    // Canny starts at 50 on a 0 to 100 bar, and the label, max and progress are
                    // set to match the image shown.
                    Bitmap bmp = imageProcessing.getCannyEdges(50);
                    seekBarValue.setText("50");
                    seekbarTitle.setText("KSize");
                    // setMax(0) first drops any progress left over from another mode to 0; the bar
                    // then gets the 0 to 100 range and the value 50.
                    seekbar.setMax(0);
                    seekbar.setMax(100);
                    seekbar.setProgress(50);
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                    status = Status.CANNY;
                    BarAppear();
                    popupCanny.show();
                }

            }
        });

        buttonFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Excluding FACE_DETECT skips detection on a repeat click, because the detected
                // image is already on screen.
                if (status != Status.FACE_DETECT && status != Status.NONE) {
                    Bitmap bmp = imageProcessing.DetectFaces();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                    status = Status.FACE_DETECT;
                    BarGone();
                }
            }
        });


        buttonGray.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the same repeat-click guard as face detection. Gray has no options, so it
                // opens no popup and hides the bar.
                if (status != Status.GRAY && status != Status.NONE) {
                    Bitmap bmp = imageProcessing.GetGray();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                    status = Status.GRAY;
                    BarGone();
                }
            }
        });

        final PopupMenu popupChannelsHSV = new PopupMenu(context, buttonHSV);
        popupChannelsHSV.setOnMenuItemClickListener(this);
        popupChannelsHSV.inflate(R.menu.menu_hsv_channels);
        buttonHSV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HSV and HSL recompute on every click, because their guards exclude only NONE.
                // They then open the channel popup for picking a single channel.
                if (status != Status.NONE) {
                    Bitmap bmp = imageProcessing.GetHSV();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                    status = Status.HSV;
                    BarGone();
                    popupChannelsHSV.show();
                }
            }
        });

        final PopupMenu popupChannelHSL = new PopupMenu(context, buttonHSL);
        popupChannelHSL.setOnMenuItemClickListener(this);
        popupChannelHSL.inflate(R.menu.menu_hsl_channels);
        buttonHSL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status != Status.NONE) {
                    Bitmap bmp = imageProcessing.GetHSL();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                    status = Status.HSL;
                    BarGone();
                    popupChannelHSL.show();
                }

            }
        });

        final PopupMenu popupTreshold = new PopupMenu(context, buttonBinary);
        popupTreshold.setOnMenuItemClickListener(this);
        popupTreshold.inflate(R.menu.menu_treshold);
        buttonBinary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On first entry into BINARY the threshold is reset to 200 on a 0 to 255 bar;
                // later clicks keep the user's threshold and only reopen the type popup. setMax
                // comes before setProgress, otherwise a smaller max left by another mode, such as
                // 15 from blur, would clamp 200 down to 15.
                if (status != Status.BINARY && status != Status.NONE) {
                    int defaultThreshold = 200;

                    Bitmap bmp;
                    BarAppear();
                    status = Status.BINARY;

                    seekbar.setMax(255);
                    seekbarTitle.setText("Threshold");
                    seekbar.setProgress(defaultThreshold);
                    seekBarValue.setText(Integer.toString(defaultThreshold));
                    bmp = imageProcessing.GetBinary(defaultThreshold);
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                }
                // Shown on every click, so the threshold type can be changed while already in
                // BINARY.
                popupTreshold.show();
            }
        });

        final PopupMenu popupColorFilter = new PopupMenu(context, buttonHSVFilter);
        popupColorFilter.setOnMenuItemClickListener(this);
        popupColorFilter.inflate(R.menu.menu_color_filter);
        buttonHSVFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any of the six filter states counts as already filtering, so a repeat click
                // keeps whichever bound is being edited and only reopens the bound popup. On first
                // entry the bar edits Hue Min, loaded from the values stored in hsvFilter, and the
                // image is filtered with all six current bounds.
                if (status != Status.FILTER_COLOR_HMIN
                        && status != Status.FILTER_COLOR_HMAX
                        && status != Status.FILTER_COLOR_SMIN
                        && status != Status.FILTER_COLOR_SMAX
                        && status != Status.FILTER_COLOR_VMIN
                        && status != Status.FILTER_COLOR_VMAX
                        && status != Status.NONE) {
                    BarAppear();
                    // status must be set before setSeekBarLimits, which reads it to pick the
                    // range and title.
                    status = Status.FILTER_COLOR_HMIN;
                    setSeekBarLimits();
                    int barprogress = imageProcessing.hsvFilter.getHmin();
                    seekbar.setProgress(barprogress);
                    seekBarValue.setText(Integer.toString(barprogress));
                    Bitmap bmp = imageProcessing.GetFilteredColor();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();

                }
                popupColorFilter.show();

            }
        });

        final PopupMenu popupHistogram = new PopupMenu(context, buttonHistogramEq);
        popupHistogram.setOnMenuItemClickListener(this);
        popupHistogram.inflate(R.menu.menu_equalize_histrogram);
        buttonHistogramEq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering always picks color equalization; the gray version can only be chosen
                // from the popup.
                if (status != Status.EQHIST_GRAY && status != Status.EQHIST_COLOR && status != Status.NONE) {
                    BarGone();
                    Bitmap bmp;
                    status = Status.EQHIST_COLOR;
                    bmp = imageProcessing.GetEqualizedHistrogramCOLOR();
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                }
                popupHistogram.show();
            }
        });

        final PopupMenu popupBlur = new PopupMenu(context, buttonBlur);
        popupBlur.setOnMenuItemClickListener(this);
        popupBlur.inflate(R.menu.menu_blur);
        buttonBlur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any blur state counts as already blurring, so a repeat click keeps the current
                // kind and kernel and only reopens the popup.
                if (status != Status.BLUR_GAUSSIAN
                        && status != Status.BLUT_MEDIAN
                        && status != Status.BLUR_NORMALIZED && status != Status.NONE) {
                    Bitmap bmp;
                    // Normalized blur is the default. Kernel 3 matches progress 0, as set up by
                    // setSeekBarLimits.
                    status = Status.BLUR_NORMALIZED;
                    BarAppear();
                    setSeekBarLimits();
                    bmp = imageProcessing.GetBlurImage(3);
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                }
                popupBlur.show();
            }
        });

        // Tapping the image toggles full-screen viewing. The top panel slides up by its own
        // height, the bottom panel slides down by its own height, and the activity hides its
        // floating button; the next tap slides both back to 0. The animations only translate the
        // views, so their layout space is kept.
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingMenu) { //hide the menu
                    isShowingMenu = false;
                    menuUp.animate().translationY(-menuUp.getHeight());
                    menuDown.animate().translationY(menuDown.getHeight());
                    activityCommunicator.hideFab(true);
                } else { //Show the menu
                    isShowingMenu = true;
                    menuUp.animate().translationY(0);
                    menuDown.animate().translationY(0);
                    activityCommunicator.hideFab(false);
                }

            }
        });

        // Applies the bar to the current status. Threshold, Canny and the six HSV bounds recompute
        // on every drag step. A filter bound is stored in hsvFilter first, and GetFilteredColor
        // then uses all six stored bounds together.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags reprocess. The setProgress and setMax calls made by the buttons,
                // the menus and setSeekBarLimits also fire this listener. Without the guard,
                // each of them would trigger a recompute while the bar is still being configured.
                if (fromUser) {
                    Bitmap bmp;
                    // Starts from the source bitmap, so the blur states, and any status without a
                    // case, show the unprocessed image while the thumb moves.
                    bmp = imageViewBitmap;
                    switch (status) {
                        case BINARY:
                            seekBarValue.setText(Integer.toString(progress));
                            bmp = imageProcessing.GetBinary(progress);
                            break;
                        case FILTER_COLOR_HMIN:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setHmin(progress);
                            bmp = imageProcessing.GetFilteredColor();
                            break;
                        case FILTER_COLOR_HMAX:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setHmax(progress);
                            bmp = imageProcessing.GetFilteredColor();
                            break;
                        case FILTER_COLOR_SMIN:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setSmin(progress);
                            bmp = imageProcessing.GetFilteredColor();

                            break;
                        case FILTER_COLOR_SMAX:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setSmax(progress);
                            bmp = imageProcessing.GetFilteredColor();
                            break;
                        case FILTER_COLOR_VMIN:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setVmin(progress);
                            bmp = imageProcessing.GetFilteredColor();

                            break;
                        case FILTER_COLOR_VMAX:
                            seekBarValue.setText(Integer.toString(progress));
                            imageProcessing.hsvFilter.setVmax(progress);
                            bmp = imageProcessing.GetFilteredColor();
                            break;
                        case CANNY:
                            seekBarValue.setText(Integer.toString(progress));
                            bmp = imageProcessing.getCannyEdges(progress);
                            break;

                        // During a drag, blur only updates the label, using kernel size 2p + 3,
                        // which is always odd: progress 0 gives 3, 6 gives 15, and the maximum of
                        // 15 gives 33. The blur itself runs in onStopTrackingTouch.
                        case BLUR_GAUSSIAN:
                            seekBarValue.setText(Integer.toString((progress * 2) + 3));
                            break;
                        case BLUT_MEDIAN:
                            seekBarValue.setText(Integer.toString((progress * 2) + 3));
                            break;
                        case BLUR_NORMALIZED:
                            seekBarValue.setText(Integer.toString((progress * 2) + 3));
                            break;
                        default:
                            break;
                    }
                    // Every user drag step replaces the shown bitmap, including in states that
                    // only change the label.
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Runs the blur once the thumb is released, using the same 2p + 3 kernel the label
            // showed. Other states were already redrawn during the drag, so here they only get an
            // invalidate.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                switch (status) {
                    case BLUR_GAUSSIAN:
                        imageview.setImageBitmap(imageProcessing.GetGausianImage((progress * 2) + 3));
                        break;
                    case BLUT_MEDIAN:
                        imageview.setImageBitmap(imageProcessing.GetMedianImage((progress * 2) + 3));
                        break;
                    case BLUR_NORMALIZED:
                        imageview.setImageBitmap(imageProcessing.GetBlurImage((progress * 2) + 3));
                    default:
                        break;
                }
                imageview.invalidate();
            }
        });


    }

    /**
     * Saves status by its ordinal, so the order of the Status constants is part of the saved
     * format; inserting or reordering constants changes what a saved number restores to. The
     * bitmap is saved only when an image has been loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e(LIFECYCLE_TAG, "On saved instance");
        super.onSaveInstanceState(outState);
        outState.putInt(appStateConstants.state, status.ordinal());
        if (status != Status.NONE) {
            outState.putParcelable(appStateConstants.bitmap, imageViewBitmap);
        }


    }

    /**
     * Runs after onCreateView, so imageview already exists. The saved bitmap is shown again, but
     * imageProcessing stays null and the buttons stay disabled as onCreateView left them; only
     * passImageUriToFragment creates a processor and enables the buttons.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e(LIFECYCLE_TAG, "On Activity Created");

        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {

            // The saved ordinal is mapped back through Status.values(); a number outside the enum
            // would throw ArrayIndexOutOfBoundsException.
            status = Status.values()[savedInstanceState.getInt(appStateConstants.state)];
            if (status != Status.NONE) {
                imageViewBitmap = savedInstanceState.getParcelable(appStateConstants.bitmap);
                imageview.setImageBitmap(imageViewBitmap);
                imageview.invalidate();
            }
        }
    }


    /**
     * Toggles the check mark on a bound item. Only the unchecked-to-checked path redraws, using
     * the bounds already in hsvFilter, and it skips the redraw when imageProcessing is null.
     */
    private void processColorFiltering(MenuItem item) {
        Bitmap bmp;
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
            if (imageProcessing != null) {
                bmp = imageProcessing.GetFilteredColor();
                imageview.setImageBitmap(bmp);
                imageview.invalidate();
            }
        }

    }

    /**
     * Sets the bar's range, title and value for the current status, so status must be assigned
     * before the call. For the six HSV bounds it loads the stored bound from hsvFilter. Progress
     * is zeroed before setMax and set again after it, so a stored value above the previous bound's
     * maximum is not clamped. Statuses without a case leave the bar unchanged.
     */
    private void setSeekBarLimits() {
        int progress;
        switch (status) {
            case FILTER_COLOR_HMIN:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.HMAX);
                seekbarTitle.setText("Hue Min:");
                progress = imageProcessing.hsvFilter.getHmin();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);

                break;
            case FILTER_COLOR_HMAX:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.HMAX);
                seekbarTitle.setText("Hue Max:");
                progress = imageProcessing.hsvFilter.getHmax();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);

                break;
            case FILTER_COLOR_SMIN:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.SMAX);
                seekbarTitle.setText("Saturation Min:");
                progress = imageProcessing.hsvFilter.getSmin();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);

                break;
            case FILTER_COLOR_SMAX:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.SMAX);
                seekbarTitle.setText("Saturation Max:");
                progress = imageProcessing.hsvFilter.getSmax();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);

                break;
            case FILTER_COLOR_VMIN:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.VMAX);
                seekbarTitle.setText("Value Minx:");
                progress = imageProcessing.hsvFilter.getVmin();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);

                break;
            case FILTER_COLOR_VMAX:
                seekbar.setProgress(0);
                seekbar.setMax(HSVFilter.VMAX);
                seekbarTitle.setText("Value Max:");
                progress = imageProcessing.hsvFilter.getVmax();
                seekBarValue.setText(Integer.toString(progress));
                seekbar.setProgress(progress);
                break;
            // Range and title are set here, and the threshold on the bar is kept; the value label
            // is not touched.
            case BINARY:
                progress = seekbar.getProgress();
                seekbar.setProgress(0);
                seekbar.setMax(255);
                seekbar.setProgress(progress);
                seekbarTitle.setText("Threshold:");
                break;
            case BLUR_GAUSSIAN:
            case BLUT_MEDIAN:
            case BLUR_NORMALIZED:
                // Blur always restarts at progress 0 with a 0 to 15 range, which the 2p + 3
                // mapping turns into kernels 3 through 33; the label shows 3 to match.
                seekbar.setProgress(0);
                seekbar.setMax(15);
                seekbarTitle.setText("KSize:");
                seekBarValue.setText(Integer.toString(3));
                break;
        }
    }

    /**
     * Covers all ten buttons; a new button has to be added both here and in enableAllButtons.
     */
    private void disableAllButtons() {
        buttonColor.setEnabled(false);
        buttonHSV.setEnabled(false);
        buttonBinary.setEnabled(false);
        buttonHSL.setEnabled(false);
        buttonHSVFilter.setEnabled(false);
        buttonHistogramEq.setEnabled(false);
        buttonGray.setEnabled(false);
        buttonBlur.setEnabled(false);
        buttonFace.setEnabled(false);
        buttonCanny.setEnabled(false);
    }

    private void enableAllButtons() {
        buttonColor.setEnabled(true);
        buttonHSV.setEnabled(true);
        buttonBinary.setEnabled(true);
        buttonHSL.setEnabled(true);
        buttonHSVFilter.setEnabled(true);
        buttonHistogramEq.setEnabled(true);
        buttonGray.setEnabled(true);
        buttonBlur.setEnabled(true);
        buttonFace.setEnabled(true);
        buttonCanny.setEnabled(true);
    }


    /**
     * Handles the items of every popup by id. Most items toggle their check mark: unchecking only
     * clears the mark, while checking switches status, sets up the bar for that view and redraws
     * from imageProcessing, skipping the redraw when it is null. Returns false for unknown ids, so
     * the menu treats those clicks as unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        Bitmap bmp;
        switch (item.getItemId()) {
            case R.id.channels_RGB:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    // When no image has been processed yet, nothing is hidden, switched or
                    // redrawn.
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.COLOR;
                        imageview.setImageBitmap(imageViewBitmap);
                        imageview.invalidate();
                    }
                }
                break;
            // Each selection toggles L2 gradient mode and redraws in both directions, reusing the
            // bar's current progress as the Canny value; status is forced to CANNY and the bar is
            // shown.
            case R.id.CannyL2Gradient:
                BarAppear();
                status = Status.CANNY;
                if (item.isChecked()) {
                    item.setChecked(false);
                    imageProcessing.setL2Gradient(false);
                    bmp = imageProcessing.getCannyEdges(seekbar.getProgress());
                    imageview.setImageBitmap(bmp);
                    imageview.invalidate();
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setL2Gradient(true);
                        bmp = imageProcessing.getCannyEdges(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }

                break;

            // Both equalization items set EQHIST_COLOR, so the histogram button's guard treats
            // either one as already equalized.
            case R.id.Hist_eq_RGB:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.EQHIST_COLOR;
                        bmp = imageProcessing.GetEqualizedHistrogramCOLOR();

                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.Hist_eq_Gray:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.EQHIST_COLOR;
                        bmp = imageProcessing.GetEqualizedHistrogramGray();
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;

            case R.id.channels_HSV:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.COLOR;
                        bmp = imageProcessing.GetHSV();
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channels_HSL:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.HSL;
                        bmp = imageProcessing.GetHSL();
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            // Channel items show a single channel as an image. The HSV and HSL hue items share
            // CHANNEL_HUE, and the saturation items share CHANNEL_SATURATION; the enum passed to
            // getChannel picks the color space.
            case R.id.channel_hue:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_HUE;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSV.Hue);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channel_HSL_H:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_HUE;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSL.Hue);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channel_saturation:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_SATURATION;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSV.Saturation);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channel_HSL_S:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_SATURATION;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSL.Saturation);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;

            case R.id.channel_value:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_VALUE;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSV.Value);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channel_HSL_L:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_LIGHT;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelHSL.Light);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;

            // Red, green and blue use ChannelColor, and each has its own status.
            case R.id.channel_red:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_RED;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelColor.RED);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.channel_blue:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_BLUE;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelColor.BLUE);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;


            case R.id.channel_green:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarGone();
                        status = Status.CHANNEL_GREEN;
                        bmp = imageProcessing.getChannel(ImageProcessing.ChannelColor.GREEN);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            // Threshold items change only the threshold type and recompute with the bar's current
            // value; status is not changed. setSeekBarLimits runs whether or not the item was
            // checked, and it touches the bar only when status is one of its cases, such as
            // BINARY.
            case R.id.treshold_binary:

                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setTresholdType(ImageProcessing.TresholdType.BINARY);
                        bmp = imageProcessing.GetBinary(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                setSeekBarLimits();
                break;
            case R.id.treshold_binary_inv:

                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setTresholdType(ImageProcessing.TresholdType.BINRARY_INV);
                        bmp = imageProcessing.GetBinary(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                setSeekBarLimits();
                break;
            case R.id.treshold_trunc:

                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setTresholdType(ImageProcessing.TresholdType.TRUNC);
                        bmp = imageProcessing.GetBinary(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                setSeekBarLimits();
                break;
            case R.id.treshold_tozero:

                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setTresholdType(ImageProcessing.TresholdType.TOZERO);
                        bmp = imageProcessing.GetBinary(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                setSeekBarLimits();
                break;
            case R.id.treshold_tozero_inv:

                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        imageProcessing.setTresholdType(ImageProcessing.TresholdType.TOZERO_INV);
                        bmp = imageProcessing.GetBinary(seekbar.getProgress());
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                setSeekBarLimits();
                break;
            // Each blur kind starts again at kernel 3 whatever the bar showed before, and later
            // thumb releases use the kind stored in status.
            case R.id.blut_median:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarAppear();
                        setSeekBarLimits();
                        status = Status.BLUT_MEDIAN;
                        bmp = imageProcessing.GetMedianImage(3);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.blur_gaussian:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarAppear();
                        setSeekBarLimits();
                        status = Status.BLUR_GAUSSIAN;
                        bmp = imageProcessing.GetGausianImage(3);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            case R.id.blue_normalized:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                    if (imageProcessing != null) {
                        BarAppear();
                        setSeekBarLimits();
                        status = Status.BLUR_NORMALIZED;
                        bmp = imageProcessing.GetBlurImage(3);
                        imageview.setImageBitmap(bmp);
                        imageview.invalidate();
                    }
                }
                break;
            // These items only choose which HSV bound the bar edits. status is set first so
            // setSeekBarLimits loads that bound's range and stored value.
            case R.id.Hmin:
                status = Status.FILTER_COLOR_HMIN;
                setSeekBarLimits();
                processColorFiltering(item);
                break;

            case R.id.Hmax:
                status = Status.FILTER_COLOR_HMAX;
                setSeekBarLimits();
                processColorFiltering(item);
                break;

            case R.id.Smin:
                status = Status.FILTER_COLOR_SMIN;
                setSeekBarLimits();
                processColorFiltering(item);
                break;

            case R.id.Smax:
                status = Status.FILTER_COLOR_SMAX;
                setSeekBarLimits();
                processColorFiltering(item);
                break;

            case R.id.Vmin:
                status = Status.FILTER_COLOR_VMIN;
                setSeekBarLimits();
                processColorFiltering(item);
                break;
            case R.id.Vmax:
                status = Status.FILTER_COLOR_VMAX;
                setSeekBarLimits();
                processColorFiltering(item);
                break;
            default:
                result = false;
        }

        return result;
    }


    /**
     * Every view mode the screen can be in, with NONE meaning no image is loaded. Ordinals are
     * written to the saved instance state, so the order of the constants must stay stable.
     */
    private enum Status {
        COLOR,
        GRAY,
        HSV,
        HSL,
        BINARY,
        NONE,
        FILTER_COLOR_HMIN,
        FILTER_COLOR_HMAX,
        FILTER_COLOR_SMIN,
        FILTER_COLOR_SMAX,
        FILTER_COLOR_VMIN,
        FILTER_COLOR_VMAX,
        EQHIST_GRAY,
        EQHIST_COLOR,
        BLUR_NORMALIZED,
        BLUR_GAUSSIAN,
        BLUT_MEDIAN,
        FACE_DETECT,
        CHANNEL_RED,
        CHANNEL_BLUE,
        CHANNEL_GREEN,
        CHANNEL_HUE,
        CHANNEL_SATURATION,
        CHANNEL_VALUE,
        CHANNEL_LIGHT,
        CANNY
    }


}
