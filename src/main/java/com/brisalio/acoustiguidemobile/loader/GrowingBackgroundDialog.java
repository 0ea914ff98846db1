/*
 * Keeps a single app-wide translucent dialog that hosts loader content in a sliding panel.
 * ensureVisible creates and shows it, and get returns it or null. Dialogs swap layouts in through
 * showContent, which animates the panel to the new content height. destroy animates it away, while
 * destroyImmediate dismisses it at once. Back presses go to whichever ICancellable the latest
 * showContent registered.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.SplashActivity;
import com.brisalio.util.Animations;
import com.brisalio.widget.SlideoutLayout;

public class GrowingBackgroundDialog extends Dialog
{
    /**
     * Root layout that keeps the content area at least as tall as a minimum height scaled like the
     * splash image.
     */
    protected static class BaseLayout extends FrameLayout
    {
        public BaseLayout(Context context)
        {
            super(context);
            inflate(context, R.layout.layout_growing_background_dialog, this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // Measure passes where either spec is zero are skipped, since the scale would come out
            // as zero.
            if (widthMeasureSpec != 0 && heightMeasureSpec != 0)
                setMinimumHeight(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Uses the larger of the width and height ratios against the last splash drawable. For
         * example, a 1000x2000 splash in a 500x1500 view gives max(0.5, 0.75) = 0.75, so a 400px
         * minimum becomes 300px.
         */
        protected void setMinimumHeight(int w, int h)
        {
            Resources res = Autour.getAndroidApplication().getResources();
            int hUnscaled = res.getDimensionPixelSize(R.dimen.min_dialog_height);
            int[] preferredSplashes = Autour.getConfig().getSplashResources();
            Drawable splashdrawable = res.getDrawable(preferredSplashes[preferredSplashes.length - 1]);
            float scale = Math.max((float)w / splashdrawable.getIntrinsicWidth(), (float)h / splashdrawable.getIntrinsicHeight());
            int minH = (int)(hUnscaled * scale);
            findViewById(R.id.content).setMinimumHeight(minH);
        }

    }

    /**
     * Receives Back presses while its content is shown.
     */
    public interface ICancellable
    {
        public void onCancel();
    }

    /**
     * The single shared instance; null when none is showing.
     */
    private static GrowingBackgroundDialog dialog = null;

    protected ICancellable cancellable = null;

    protected GrowingBackgroundDialog(Context context)
    {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        BaseLayout layout = new BaseLayout(context);
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Not cancelable by the system; Back is handled only in the key listener below.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
           @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent evt)
            {
                // Search presses are swallowed. Back acts once, on release, unless the press was
                // cancelled, and only while a cancellable is registered.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && evt.getRepeatCount() == 0)
                    return true;
                else if (keyCode == KeyEvent.KEYCODE_BACK && evt.getAction() == KeyEvent.ACTION_UP && (evt.getFlags() & KeyEvent.FLAG_CANCELED) == 0 && cancellable != null) {
                   cancellable.onCancel();
                   return true;
                }
                return false;
            }
        });
    }

    /**
     * Creates and shows the dialog only once. Over the splash activity the background is hidden;
     * elsewhere it fades in over the slider's duration.
     */
    public static GrowingBackgroundDialog ensureVisible(Context context)
    {
        if (dialog == null) {
            dialog = new GrowingBackgroundDialog(context);
            dialog.show();

            if (LoaderMediator.getActivityContext() instanceof SplashActivity) {
                dialog.findViewById(R.id.background).setVisibility(View.GONE);
            } else {
                SlideoutLayout slider = (SlideoutLayout)dialog.findViewById(R.id.slider);
                Animations.fadeIn(slider.getDuration()).start(dialog.findViewById(R.id.background));
            }
        }
        return dialog;
    }

    public static GrowingBackgroundDialog get()
    {
        return dialog;
    }

    /**
     * The static reference is cleared first, so ensureVisible can build a new dialog while this
     * one fades its background and shrinks the slider to zero height before dismissing.
     */
    public static void destroy()
    {
        final GrowingBackgroundDialog dyingDialog = dialog;
        if (dyingDialog != null) {
            dialog = null;

            SlideoutLayout slider = (SlideoutLayout)dyingDialog.findViewById(R.id.slider);
            Animations.fadeOut(slider.getDuration()).fillAfter().start(dyingDialog.findViewById(R.id.background));
            slider.triggerResize(slider.getWidth(), 0, false, new Runnable() {
                @Override
				public void run() {
                    dyingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Dismisses without any animation.
     */
    public static void destroyImmediate()
    {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * The height sizer is frozen at its current height so that swapping content does not collapse
     * the panel. After layout, if the slider grew, hPrev is passed with slideIn true. Otherwise
     * the target is the non-sizer part plus the new content, e.g. a 600 slider with a 400 sizer
     * and 250 of content gives 200 + 250 = 450. The sizer is released once the resize finishes.
     */
    public View showContent(int contentLayoutId, ICancellable cancellable)
    {
        final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.content);
        final View heightSizer = findViewById(R.id.heightSizer);

		final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.slider);
        final int dhContent = slider.getHeight() - heightSizer.getHeight();
        final int hPrev = slider.getHeight();

        heightSizer.setMinimumHeight(heightSizer.getHeight());
        contentLayout.removeAllViews();
        View.inflate(getContext(), contentLayoutId, contentLayout);

        slider.queueOnLayout(new Runnable() {
            @Override
			public void run()
            {
                boolean slideIn = slider.getHeight() > hPrev;
                int hNew = slideIn ? hPrev : (dhContent + contentLayout.getHeight());
                slider.triggerResize(slider.getWidth(), hNew, slideIn, new Runnable() {
					@Override
					public void run() {
						heightSizer.setMinimumHeight(0);
						heightSizer.requestLayout();
					}
                });
            }
        });

        // Each call replaces the cancellable, so passing null turns off Back handling.
        this.cancellable = cancellable;
        return contentLayout;
    }

    /**
     * Empties the content while holding the current height, without starting a resize.
     */
    public void hideContent()
    {
        final ViewGroup contentLayout = (ViewGroup)findViewById(R.id.content);
        final View heightSizer = findViewById(R.id.heightSizer);

        heightSizer.setMinimumHeight(heightSizer.getHeight());
        contentLayout.removeAllViews();
    }

}
