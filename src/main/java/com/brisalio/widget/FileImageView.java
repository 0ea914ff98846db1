/*
 * An image view that reads a file's pixel dimensions to size itself, then decodes a bitmap scaled
 * to its laid-out size and fades it in. The setters store a file supplier (or a future that later
 * yields one), mark the dimensions stale, and post one shared runnable that clears the current
 * image and requests layout. onMeasure calls measureIfNeeded, which decodes only the file header
 * and sets needLoad. The next onLayout then calls load, which decodes either during layout or on a
 * shared two-thread pool. The decoded bitmap is posted back to the UI thread and applied only if
 * no later set replaced the supplier. The future from setFileAsynchronously reports whether a
 * bitmap was produced; it is completed false when superseded, when no file is supplied or when the
 * view is detached.
 */
package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.common.base.Supplier;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.brisalio.threading.ThreadUtil;
import com.brisalio.util.Animations;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Threading;
import com.brisalio.util.ViewUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FileImageView extends TristanImageView implements BitmapCache.ICleanup {
    /**
     * Shared by every instance, so at most two asynchronous decodes run at once across all these
     * views.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Scratch rect for onLayout's visibility check; static, so it is shared by all instances and
     * only read within the same onLayout call that fills it.
     */
    private static final Rect visibleRect = new Rect();

    /**
     * Pending clear/relayout runnable, guarded by the view's monitor; non-null only between being
     * posted and being run, so repeated sets in that window reuse one post.
     */
    private OnSetFileRunnable onSetFileRunnable = null;
    private boolean asynchronous;
    private Supplier<File> fileSupplier;
    private ListenableFuture<File> fileFuture;
    /**
     * Result of the bounds-only decode; null until the first successful measure, which forces
     * measureIfNeeded to read the file.
     */
    private BitmapFactory.Options options;
    private int originalWidth, originalHeight;
    private boolean needMeasure;
    private boolean needLoad;
    private SettableFuture<Boolean> future;
    private String name;
    private boolean delayLoad;
    private boolean skipLoadAnimation;

    private static class OnSetFileRunnable extends ViewUtils.WeakRunnable<FileImageView> {
        private boolean clearImage = true;
        private boolean requestLayout = true;
        /**
         * Later calls overwrite earlier flags, so when the runnable runs it applies only the most
         * recent request.
         */
        public synchronized void set(boolean clearImage, boolean requestLayout) {
            this.clearImage = clearImage;
            this.requestLayout = requestLayout;
        }

        /**
         * The view's reference is cleared first, under the view's lock, so a set arriving after
         * this point posts a fresh runnable instead of changing one that is already running.
         */
        public void run(FileImageView view) {
            synchronized (view) {
                view.onSetFileRunnable = null;
            }
            synchronized (this) {
                if (clearImage) {
                    view.setImageDrawable(null);
                }
                if (requestLayout) {
                    view.requestLayout();
                }
            }
        }
    }

    /**
     * Cancels any pending file future so its completion cannot later replace this supplier; with
     * asynchronous false the bitmap is decoded during layout on the UI thread.
     */
    public void setFile(Supplier<File> fileSupplier) {
        synchronized (this) {
            if (fileFuture != null) {
                fileFuture.cancel(true);
                fileFuture = null;
            }

            asynchronous = false;
            this.fileSupplier = fileSupplier;
            needMeasure = true;
            postOnSetFile(true, true);
        }
    }

    private void postOnSetFile(boolean clearImage, boolean requestLayout) {
        synchronized (this) {
            // Nothing is posted when both flags are false and none is pending; if one is pending
            // its flags are overwritten, so didLoadFileImage's (false, false) turns a still-queued
            // clear into a no-op that won't wipe the freshly set bitmap.
            if (clearImage || requestLayout || onSetFileRunnable != null) {
                if (onSetFileRunnable == null) {
                    onSetFileRunnable = new OnSetFileRunnable();
                    ViewUtils.post(this, onSetFileRunnable);
                }
                onSetFileRunnable.set(clearImage, requestLayout);
            }
        }
    }

    /**
     * Same as setFile, but the decode runs on the shared executor; the returned future becomes
     * true when a bitmap was decoded and false otherwise.
     */
    public Future<Boolean> setFileAsynchronously(Supplier<File> fileSupplier) {
        synchronized (this) {
            if (fileFuture != null) {
                fileFuture.cancel(true);
                fileFuture = null;
            }

            asynchronous = true;
            this.fileSupplier = fileSupplier;
            needMeasure = true;
            postOnSetFile(true, true);
        }

        // An earlier request still pending is superseded: it completes with false.
        if (future != null) {
            future.set(false);
        }
        return future = SettableFuture.create();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Clears the image without requesting layout, and with no supplier measureIfNeeded returns
     * false, so the view measures as an ordinary image view until the future resolves. On success
     * setFile takes the result, so that file loads synchronously; on error the image simply stays
     * empty.
     */
    public void setFileFuture(ListenableFuture<File> fileFuture) {
        synchronized (this) {
            if (this.fileFuture != null) {
                this.fileFuture.cancel(true);
            }

            this.fileFuture = fileFuture;
            fileSupplier = null;
            asynchronous = false;
            needMeasure = true;
            postOnSetFile(true, false);
        }

        if (fileFuture != null) {
            ThreadUtil.addFutureListener(fileFuture, new ThreadUtil.IFutureListener<File>() {
                @Override public void onFutureComplete(final File result) {
                    // The field is cleared before setFile so setFile does not cancel the already
                    // completed future; setFile re-enters the same monitor, which Java allows.
                    synchronized (FileImageView.this) {
                        FileImageView.this.fileFuture = null;
                        setFile(new Supplier<File>() {
                            @Override public File get() {
                                return result;
                            }
                        });
                    }
                }

                @Override public void onFutureError(Exception e) {
                    synchronized (FileImageView.this) {
                        FileImageView.this.fileFuture = null;
                    }
                }
            });
        }
    }

    public boolean isSkipLoadAnimation() {
        return skipLoadAnimation;
    }

    public void setSkipLoadAnimation(boolean skipLoadAnimation) {
        this.skipLoadAnimation = skipLoadAnimation;
    }

    /**
     * Uses the file header's width when a file is available, otherwise the current drawable's
     * intrinsic width, or 0 with no drawable; this can read the file on the calling thread.
     */
    public int getOriginalWidth() {
        if (measureIfNeeded()) {
            return originalWidth;
        } else {
            Drawable drawable = getDrawable();
            return drawable != null ? drawable.getIntrinsicWidth() : 0;
        }
    }

    public int getOriginalHeight() {
        if (measureIfNeeded()) {
            return originalHeight;
        } else {
            Drawable drawable = getDrawable();
            return drawable != null ? drawable.getIntrinsicHeight() : 0;
        }
    }

    public FileImageView(Context context) {
        this(context, null);
    }

    public FileImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // skipLoadAnimation defaults to false, so loads fade in unless the attribute says
        // otherwise.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FileImageView);
        setSkipLoadAnimation(a.getBoolean(R.styleable.FileImageView_skipLoadAnimation, false));
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no file, ordinary image view measurement applies.
        if (!measureIfNeeded()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // A constrained spec caps the maximum width; UNSPECIFIED leaves only the view's own
            // maximum.
            int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? getMaximumWidth() : Math.min(getMaximumWidth(), widthSize);
            int maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? getMaximumHeight() : Math.min(getMaximumHeight(), heightSize);
            int padWidth = getPaddingLeft() + getPaddingRight(), padHeight = getPaddingTop() + getPaddingBottom();
            // Passes true when the width spec is constrained and false when only the height is;
            // when both are UNSPECIFIED, the box is also limited to the image's own size.
            Point size = widthMode != MeasureSpec.UNSPECIFIED ? getStretchedSize(originalWidth, originalHeight, maxWidth - padWidth, maxHeight - padHeight, 1, true) :
                    heightMode != MeasureSpec.UNSPECIFIED ? getStretchedSize(originalWidth, originalHeight, maxWidth - padWidth, maxHeight - padHeight, 1, false) :
                            getStretchedSize(originalWidth, originalHeight, Math.min(originalWidth, maxWidth) - padWidth, Math.min(originalHeight, maxHeight) - padHeight, 1, true);
            // EXACTLY keeps the spec size; otherwise the stretched content, at least the suggested
            // minimum, plus padding, which resolveSize then caps to an AT_MOST size.
            int measuredWidth = widthMode == MeasureSpec.EXACTLY ? widthSize : Math.max(getSuggestedMinimumWidth(), size.x) + padWidth;
            int measuredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize : Math.max(getSuggestedMinimumHeight(), size.y) + padHeight;
            setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(measuredHeight, heightMeasureSpec));
            ViewUtils.printIfDebugTag(this, "Measuring using w: %s, h: %s; max: %dx%d; min: %dx%d; result: %d, %d", widthMode == MeasureSpec.AT_MOST ? "AT_MOST " + widthSize : widthMode == MeasureSpec.EXACTLY ? "EXACTLY " + widthSize : "UNSPECIFIED",
                    heightMode == MeasureSpec.AT_MOST ? "AT_MOST " + heightSize : heightMode == MeasureSpec.EXACTLY ? "EXACTLY " + heightSize : "UNSPECIFIED", getMaximumWidth(), getMaximumHeight(), getSuggestedMinimumWidth(), getSuggestedMinimumHeight(), getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Returns false only when there is no supplier or it yields null, completing the pending
     * future false. Otherwise it reads the header once and caches the result until a setter sets
     * needMeasure again; requestLayout follows because the size may have changed.
     */
    private boolean measureIfNeeded() {
        if (options == null || needMeasure) {
            File file = fileSupplier != null ? fileSupplier.get() : null;
            if (file == null) {
                if (future != null) {
                    future.set(false);
                }
                ViewUtils.printIfDebugTag(this, "No file supplied.");
                name = "no file";
                return false;
            } else {
                options = new BitmapFactory.Options();
                // Bounds-only decoding allocates no pixels and fills just outWidth and outHeight.
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;
                options.inScaled = false;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                originalWidth = options.outWidth;
                originalHeight = options.outHeight;
                needMeasure = false;
                needLoad = true;
                name = file.getName() + " (" + originalWidth + "x" + originalHeight + ")";
                requestLayout();
            }
        }

        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Loads once per measured file; when delayLoad is set, the view must also be at least
        // partly on screen.
        if (fileSupplier != null && needLoad && (!delayLoad || getGlobalVisibleRect(visibleRect))) {
            delayLoad = false;
            // needLoad is cleared before loading so layouts that happen during a decode don't
            // start a second one.
            needLoad = false;
            load();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Completes a pending request false; a later set(true) from loadTask is then ignored,
        // because a Guava SettableFuture keeps its first value.
        if (future != null) {
            future.set(false);
        }
        if (fileFuture != null) {
            fileFuture.cancel(true);
        }
    }

    private void load() {
        if (asynchronous) {
            Threading.submitFor(this, executor, new Threading.Task<FileImageView>() {
                public void run(FileImageView scope) {
                    loadTask(scope);
                }
            });
        } else {
            loadTask(this);
        }
    }

    private static void loadTask(FileImageView view) {
        // The file and request this load is for; a later set replaces both on the view.
        final Supplier<File> supplier = view.fileSupplier;
        final SettableFuture<Boolean> future = view.future;
        final Bitmap scaledBitmap = view.loadScaledBitmap(supplier);
        if (scaledBitmap != null) {
            // The bitmap travels in the runnable's args and is applied on the UI thread, unless a
            // later set replaced the file meanwhile.
            ViewUtils.post(view, new ViewUtils.WeakRunnable<FileImageView>(scaledBitmap) {
                public void run(FileImageView view) {
                    // Identity comparison: any later setter stores a new supplier object (or
                    // null), so a stale bitmap is dropped.
                    if (view.fileSupplier != supplier) {
                        return;
                    }
                    view.setImageBitmap((Bitmap)args[0]);
                    view.didLoadFileImage();
                    if (!view.isSkipLoadAnimation()) {
                        Animations.fadeIn(200L).start(view);
                    }
                }
            });
        }
        // Reports the decode result even when the bitmap was dropped as stale; if a newer set
        // already completed this future false, this has no effect.
        if (future != null) {
            future.set(scaledBitmap != null);
        }
    }

    /**
     * Cancels a clear still queued from the set call, so the new bitmap survives; with nothing
     * pending, nothing is posted.
     */
    protected void didLoadFileImage() {
        postOnSetFile(false, false);
    }

    /**
     * Before the first layout getWidth() is 0, so the measured width stands in.
     */
    protected int getDesiredWidth() {
        return getWidth() == 0 ? getMeasuredWidth() : getWidth();
    }

    protected int getDesiredHeight() {
        return getHeight() == 0 ? getMeasuredHeight() : getHeight();
    }

    /**
     * Calls the supplier again, off the UI thread in asynchronous mode, and decodes toward the
     * current width and height; the last flag is false only for CENTER_CROP.
     */
    private Bitmap loadScaledBitmap(Supplier<File> supplier) {
        File file = supplier != null ? supplier.get() : null;
        Bitmap bitmap;
        if (file == null) {
            ViewUtils.printIfDebugTag(this, "Loading bitmap: No file.");
            bitmap = null;
        } else {
            int desiredWidth = getDesiredWidth();
            int desiredHeight = getDesiredHeight();
            ViewUtils.printIfDebugTag(this, "Loading bitmap %s (%dx%d), desired size: %dx%d",
                    file.getName(), originalWidth, originalHeight, desiredWidth, desiredHeight);
            bitmap = BitmapCache.get().loadUncached(
                    file, desiredWidth, desiredHeight, getScaleType() != ScaleType.CENTER_CROP);
        }
        return bitmap;
    }

    @Override
    public boolean cleanupCachedBitmap(Bitmap bitmap) {
        // Returns false only when this view currently shows exactly that bitmap through a
        // BitmapDrawable, true in every other case.
        return !(getDrawable() instanceof BitmapDrawable) || bitmap != ((BitmapDrawable) getDrawable()).getBitmap();
    }

    @Override
    public String toString() {
        // Null until measureIfNeeded first runs.
        return name;
    }
}
