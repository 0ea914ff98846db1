/*
 * Shows the camera preview and decodes QR codes from its frames. Whichever of onResume and
 * surfaceCreated comes second starts the preview; onPause stops it and releases the camera. Each
 * frame reaches onPreviewFrame, which hands at most one frame at a time to a background executor.
 * The result is posted back to the main thread, where onCode drops repeats, logs the code and
 * either opens the tour or shows the not-recognized text for a few seconds. The decoding flag, the
 * camera field and the set of seen codes are shared between these steps.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DownloadActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.threading.ThreadUtil;
import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera preview that reads QR codes. A code "agm://tour/<tour uid>" opens that tour, through the
 * download screen when the tour is not on the device yet; any other code is reported as not
 * recognized. Each distinct code is acted on once.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * matches() is used, so the whole text must fit. With at most 18 digits, the uid stays below
     * Long.MAX_VALUE (19 digits) and Long.parseLong cannot overflow.
     */
    private static final Pattern CODE = Pattern.compile("agm://tour/(\\d{1,18})");
    /**
     * Milliseconds the not-recognized text stays before restoreFooter puts the layout's text back.
     */
    private static final long NOT_RECOGNIZED_MILLIS = 3000;

    private final SurfaceView previewView;
    private final TextView footerText;
    /**
     * The footer text as inflated from the layout, kept so restoreFooter can show it again.
     */
    private final CharSequence footerDefault;
    /**
     * Bound to the main looper, so decode results and the footer reset run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every code handled so far. It is never cleared, so a code already handled is ignored for the
     * rest of this view's life, across pause and resume too.
     */
    private final Set<String> codes = new HashSet<String>();

    private Camera camera;
    /**
     * The surface and the camera become ready in either order. This flag lets onResume start the
     * preview only once the surface exists.
     */
    private boolean surfaceReady;
    /** True while a frame is being decoded; frames arriving meanwhile are dropped. */
    private boolean decoding;

    private final Runnable restoreFooter = new Runnable() {
        @Override
        public void run() {
            footerText.setText(footerDefault);
        }
    };

    public CameraView(Context context) {
        super(context);
        inflate(context, R.layout.camera_view, this);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
        footerText = (TextView) findViewById(R.id.camera_footer_view_text);
        footerDefault = footerText.getText();
    }

    public void onResume() {
        try {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, hence the null check below as well as the catch.
            camera = Camera.open();
        } catch (RuntimeException e) {
            // The camera is in use or not allowed; the screen stays without a preview.
            camera = null;
        }
        if (camera == null)
            return;

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The focus mode is set only when the device lists it; otherwise the camera's default is
        // kept.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Rotates only the displayed preview, not the frame bytes handed to onPreviewFrame.
        // Portrait gets 90 degrees, any other orientation gets 0.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this);
        if (surfaceReady)
            startPreview(previewView.getHolder());
    }

    public void onPause() {
        // A pending footer reset is dropped so it does not run after the view has paused.
        handler.removeCallbacks(restoreFooter);
        if (camera != null) {
            // The callback is cleared before release so that no frame arrives for a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Expects camera to be set; an IOException is only logged and the preview stays blank.
     */
    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null)
            startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open until onPause; only the preview stops with the surface.
        surfaceReady = false;
        if (camera != null)
            camera.stopPreview();
    }

    /**
     * Hands an NV21 frame to the background decoder, unless it is still busy with an earlier one.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        // Drops frames while a decode is running, after onPause, or when no buffer came with the
        // frame.
        if (decoding || camera == null || data == null)
            return;
        // The size comes from the camera that delivered the frame.
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // An NV21 frame holds width*height luminance bytes before its chroma. For example, 640x480
        // needs at least 307200 bytes, which is what the luminance source reads.
        if (data.length < width * height)
            return;

        // Set here and cleared only in the posted result below, so at most one frame is decoded at
        // a time.
        decoding = true;
        ThreadUtil.threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    // The whole frame is used, with no crop and no horizontal flip.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                    // ReaderException covers frames with no code and codes that fail to decode;
                    // both leave text null.
                    text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                } catch (ReaderException e) {
                    // No readable QR code in this frame.
                }
                final String found = text;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the checks so the next frame is accepted. The camera
                        // check drops a result that arrives after onPause.
                        decoding = false;
                        if (found != null && camera != null)
                            onCode(found);
                    }
                });
            }
        });
    }

    private void onCode(String text) {
        // Set.add returns false for a code already seen, so each distinct text is handled once.
        if (!codes.add(text))
            return;
        // Every new code is logged, whether it is recognized or not.
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_CAMERA_QR, ImmutableMap.of(Flurry.FLURRY_EVENT_QR_CODE_PARAM_STRING, text), false);

        Matcher matcher = CODE.matcher(text);
        Tour tour = matcher.matches() ? Datastore.getTour(Long.parseLong(matcher.group(1))) : null;
        if (tour != null) {
            open(tour);
            return;
        }

        footerText.setText(S.CAMERA_QR_NOT_RECOGNIZED_TEXT());
        // Removing before posting restarts the timer, so a second unknown code still shows the
        // text for the full 3000 ms.
        handler.removeCallbacks(restoreFooter);
        handler.postDelayed(restoreFooter, NOT_RECOGNIZED_MILLIS);
    }

    /**
     * Opens the tour, or, while it is not fully downloaded, the download screen for a result (the
     * activity then opens the tour).
     */
    private void open(Tour tour) {
        // Download state of the tour in the current content language. A null set counts the same
        // as a finished one.
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
        if (downloadSet == null || downloadSet.isDownloadComplete()) {
            getContext().startActivity(new Intent(getContext(), TourActivity.class).putExtra(TourActivity.EXTRA_TOURID, String.valueOf(tour.uid)));
            return;
        }
        // Started for a result from the hosting activity, so the view's context must be an
        // Activity.
        Intent download = new Intent(getContext(), DownloadActivity.class);
        download.putExtra(DownloadActivity.EXTRA_TOURID, String.valueOf(tour.uid));
        ((Activity) getContext()).startActivityForResult(download, DownloadActivity.GET_DOWNLOAD_REQUEST_CODE);
    }
}
