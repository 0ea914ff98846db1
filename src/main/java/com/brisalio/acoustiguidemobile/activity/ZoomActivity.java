/*
 * Full-screen viewer for the images of one section of a stop. onCreate reads the stop, section and
 * starting image from the intent, picks the current-language version, and sets itself as delegate
 * of an InfiniteSpinner that builds one pan-zoom view per image; swiping is allowed only while the
 * current image is at its minimum zoom. Selecting an image updates the "X of Y" title, the arrows
 * and the caption, and collapses the caption footer. A single tap fades the header and footer in
 * or out, the footer's "more" control expands or collapses the caption, and the ellipsize listener
 * shows that control only while the short caption is cut off. The activity slides up on open and
 * down on finish.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.Animations;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.PanZoomDelegateWrapper;
import com.brisalio.widget.PanZoomView;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

import java.io.File;

public class ZoomActivity extends AudioActivityBase implements InfiniteSpinner.Delegate, TristanTextView.EllipsizeListener {
    /**
     * Zoom factor given to every image view.
     */
    private final float SCALE_FACTOR = 2.f;
    /**
     * Upper bound on each side passed to the max-zoom size; for example 5000 by 3000 becomes 4096
     * by 3000.
     */
    private final int MAX_ZOOM_SIZE = 4096;
    /**
     * Updated on every pan or zoom; the spinner scrolls only while it is true, so swiping between
     * images is blocked while zoomed in.
     */
    private boolean zoomedOut = true;
    private InfiniteSpinner spinner;
    /**
     * True while the caption footer is collapsed; expandCollapseText keeps it in step.
     */
    private boolean footer_collapse = true;
    private long stopId;
    private int sectionIndex;
    private int imageIndex;
    private Stop.StopSectionByLanguage section;
    /**
     * Localized stop, kept for the analytics stop name in onStart.
     */
    private Stop.StopByLanguage i18n;
    public final static String EXTRA_STOPID = "StopId";
    public final static String EXTRA_SECTIONINDEX = "SectionIndex";
    public final static String EXTRA_IMAGEINDEX = "ImageIndex";
    public final static String EXTRA_CURRENTIMAGEINDEX = "CurrentImageIndex";

    /**
     * Flipped on every single tap to track whether the header and footer are shown.
     */
    private boolean headerFooterVisible = true;
    /**
     * Mirrors the last ellipsize state reported for the short caption.
     */
    private boolean textHidden = true;

    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slide-up entry while the previous screen stays still; finish applies the matching
        // slide-down exit.
        overridePendingTransition(R.anim.slide_up, R.anim.stay_still);

        setContentView(R.layout.layout_zoom);

        ((TristanTextView) findViewById(R.id.image_text)).addEllipsizeListener(this);

        stopId = getIntent().getLongExtra(EXTRA_STOPID, 0);
        sectionIndex = getIntent().getIntExtra(EXTRA_SECTIONINDEX, 0);
        // Missing extras give 0 for the stop, section and image.
        imageIndex = getIntent().getIntExtra(EXTRA_IMAGEINDEX, 0);

        Stop stop = Datastore.getStopById(stopId);
        i18n = Util.byLanguage(stop.i18n);

        setTitle(i18n.title);
        // sectionIndex must be a valid index into the sections list, or get throws.
        section = i18n.sections.get(sectionIndex);
        // Arrows appear only when the section has more than one image; INVISIBLE keeps their space
        // in the layout.
        findViewById(R.id.next_previous).setVisibility(section.images.size() > 1 ? View.VISIBLE : View.INVISIBLE);

        spinner = (InfiniteSpinner) findViewById(R.id.spinner);

        spinner.setConfig(new InfiniteSpinner.Config() {
            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // Scrolling is allowed only at minimum zoom, so a drag on a zoomed image pans it
                // instead of changing images.
                return zoomedOut;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner inifiniteSpinner) {
                // No wrap-around: the first and last images are real ends.
                return false;
            }
        });
        spinner.setDelegate(this);
        ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ((ViewGroup) findViewById(R.id.footer_section_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandCollapseFooter();
            }

        });

        // Opens on the image the caller asked for.
        spinner.selectIndex(imageIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ImmutableMap<String, String> flurryParams = new ImmutableMap.Builder<String, String>()
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_IMAGE_INDEX, String.valueOf(imageIndex))
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_SECTION_INDEX, String.valueOf(sectionIndex))
                .put(Flurry.FLURRY_EVENT_ZOOM_VIEWED_PARAM_STOP_NAME, i18n == null ? "" : i18n.title)
                .build();

        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED, flurryParams, true);
    }

    @Override
    protected void onStop() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_ZOOM_VIEWED);

        super.onStop();
    }

    /**
     * Expanding widens the text first and then slides the footer out; collapsing slides the footer
     * in and shrinks the text only in the retract callback, so the text stays full size while the
     * footer moves.
     */
    private void expandCollapseFooter() {
        final SlideoutLayout footer = (SlideoutLayout) findViewById(R.id.footer);
        if (footer_collapse) {
            expandCollapseText(true);
            footer.triggerExpand();
        } else {
            footer.triggerRetract(new Runnable() {
                @Override
                public void run() {
                    expandCollapseText(false);
                }
            });
        }
    }

    @Override
    protected boolean shouldContinuePlayingOnStop() {
        return goingBack;
    }

    /**
     * With expand true the text container takes the remaining height (MATCH_PARENT, weight 1), the
     * filler is removed, the full caption replaces the short one, the chevron points down and the
     * label reads Close; false undoes each of these. The last step records the new state for
     * expandCollapseFooter.
     */
    private void expandCollapseText(boolean expand) {
        View footerContainer = findViewById(R.id.footer_text_container);
        LinearLayout.LayoutParams lpFooter = (LinearLayout.LayoutParams) footerContainer.getLayoutParams();
        lpFooter.height = expand ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        lpFooter.weight = expand ? 1 : 0;
        footerContainer.setLayoutParams(lpFooter);
        findViewById(R.id.filler).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((TristanTextView) findViewById(R.id.image_text_full)).setVisibility(expand ? View.VISIBLE : View.GONE);
        ((TristanTextView) findViewById(R.id.image_text)).setVisibility(expand ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.footer_section_more_chevron)).setImageResource(expand ? R.drawable.selector_icon_chevron_down : R.drawable.selector_icon_chevron_up);
        TristanTextView tv = (TristanTextView) findViewById(R.id.footer_section_more_text);
        String text = expand ? S.LABEL_CLOSE() : S.LABEL_MORE();
        tv.setText(text);
        tv.setContentDescription(text);

        footer_collapse = !expand;
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        // One spinner item per image in the section.
        return section.images.size();
    }

    /**
     * Returns null when the id is 0, when the datastore has no file for it, or when decoding runs
     * out of memory, which is caught so the viewer keeps running.
     */
    private static Bitmap loadBitmap(long thumbnailId) {
        Bitmap bitmap = null;
        if (thumbnailId != 0) {
            File f = Datastore.getFile(thumbnailId);
            if (f != null) {
                try {
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                }
            }
        }
        return bitmap;
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
        final PanZoomableImageView imageview = new PanZoomableImageView(this);
        // Tries the thumbnail first and falls back to the full image; if both fail, a null bitmap
        // is set on the view.
        Bitmap bitmap = loadBitmap(section.images.get(index).thumbnail_id);
        imageview.setZoomFactor(SCALE_FACTOR);
        if (bitmap == null) {
            bitmap = loadBitmap(section.images.get(index).image_id);
        }
        imageview.setImageBitmap(bitmap);
        imageview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        PanZoomView pan_zoom_view = new PanZoomView(this);
        // A single tap toggles the header and footer; double taps return false, so they are not
        // consumed here.
        pan_zoom_view.setDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                showHideHeaderFooter();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                return false;
            }

            private void showHideHeaderFooter() {
                // The flag flips first, and both views then fade toward the new state.
                headerFooterVisible = !headerFooterVisible;
                TristanTextView textView = (TristanTextView) findViewById(R.id.image_text);
                CharSequence text = textView.getText();

                showHideView(findViewById(R.id.header), headerFooterVisible, true);
                // The footer fades only when the short caption has text; otherwise it is simply
                // removed.
                showHideView(findViewById(R.id.footer), headerFooterVisible, !TextUtils.isEmpty(text));
            }

            private void showHideView(View view, boolean show, boolean hasContent) {
                if (hasContent) {
                    // Each fade sets the visibility it ends with itself.
                    if (show) {
                        Animations.fadeIn().start(view);
                    } else {
                        Animations.fadeOut().start(view);
                    }
                } else {
                    // A view with no content is hidden even when show is true.
                    view.setVisibility(View.GONE);
                }
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        pan_zoom_view.setLayoutParams(layoutParams);
        // The wrapper forwards pan and zoom handling to the image view; the overrides track zoom
        // state and cap the max-zoom size.
        pan_zoom_view.setDelegate(new PanZoomDelegateWrapper(imageview) {
            @Override
            public void onPanZoom(PanZoomView pan_zoom_view) {
                super.onPanZoom(pan_zoom_view);
                // Exact float comparison: zoomedOut is true only when the scale equals the
                // minimum.
                zoomedOut = pan_zoom_view.zoomScale() == pan_zoom_view.minZoomScale();
            }

            @Override
            public PointF getScreenSizeForMaxZoom(float width, float height) {
                return super.getScreenSizeForMaxZoom(Math.min(width, MAX_ZOOM_SIZE), Math.min(height, MAX_ZOOM_SIZE));
            }
        });
        return pan_zoom_view;
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
        TristanTextView headerTitle = (TristanTextView) findViewById(R.id.header_title);
        // The index is zero-based, so index 2 of 5 images shows 3 and 5.
        headerTitle.setText(StringUtils.getFormattedString(ZoomActivity.this, R.string.LABEL_X_OF_Y, index + 1, section.images.size()));
        ((ImageView) findViewById(R.id.previous_arrow)).setEnabled(index > 0);
        ((ImageView) findViewById(R.id.next_arrow)).setEnabled(index < section.images.size() - 1);


        CharSequence text = AMConfig.htmlLight(section.images.get(index).description);
        // Directional marks are added to the caption after the HTML conversion.
        text = StringUtils.stringWithParagraphDirectionalMarks(text);
        // An empty description hides the whole footer.
        boolean show = text.length() > 0;

        ((ViewGroup) findViewById(R.id.footer)).setVisibility(show ? View.VISIBLE : View.GONE);
        ((TristanTextView) findViewById(R.id.image_text)).setText(text);
        TristanTextView textView = (TristanTextView) findViewById(R.id.image_text_full);
        textView.setText(text);

        // Each newly selected image starts with its caption collapsed.
        expandCollapseText(false);
    }

    public void onClose(View sender) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-down exit replaces the default transition.
        overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public void onPreviousClicked(View sender) {
        // Steps back one image from the spinner's current index; the arrow is disabled on the
        // first image.
        spinner.selectIndex(spinner.getSelectedIndex() - 1);
    }

    public void onNextClicked(View sender) {
        // Steps forward one image; the arrow is disabled on the last image.
        spinner.selectIndex(spinner.getSelectedIndex() + 1);
    }

    @Override
    public void ellipsizeStateChanged(boolean ellipsisEnabled) {
        textHidden = ellipsisEnabled;
        // The "more" control is visible only while the short caption is cut off.
        findViewById(R.id.footer_section_more).setVisibility(ellipsisEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ensureConfiguration();
    }

    /**
     * Same forced extra-large layout as in StopActivity: on a tablet, any screenLayout value other
     * than exactly SCREENLAYOUT_SIZE_XLARGE is replaced with it and applied through
     * updateConfiguration.
     */
    private void ensureConfiguration() {
        if (Platform.isTabletDevice(Autour.getActivityContext())
                && getResources().getConfiguration().screenLayout != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            getResources().getConfiguration().screenLayout = Configuration.SCREENLAYOUT_SIZE_XLARGE;
            getResources().updateConfiguration(null, null);
        }
    }
}
