package com.brisalio.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.google.common.base.FinalizableReferenceQueue;
import com.google.common.base.FinalizableWeakReference;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers only; the abstract modifier prevents instantiation.
 */
@SuppressWarnings({"unchecked", "JavaDoc"})
public abstract class ViewUtils {

    /**
     * Wrap a View with a ViewOperator to make a series of actions easier.
     */
    public static ViewOperator viewop(View parent, int subviewId) {
        // A missing id yields an operator around null.
        return new ViewOperator(parent.findViewById(subviewId));
    }

    public static ViewOperator viewop(Activity parent, int subviewId) {
        return new ViewOperator(parent.findViewById(subviewId));
    }

    public static ViewOperator viewop(View view) {
        return new ViewOperator(view);
    }

    /**
     * If the view's tag is a String starting with "debug", it prints the message along with the view's class and tag text.
     */
    public static void printIfDebugTag(View view, String format, Object... args) {
        Object tag = view.getTag();
        if(!(tag instanceof String) || !((String)tag).startsWith("debug")) {
            return;
        }
        // Output looks like "[TextView:debugTitle] message"; the inner format uses the default
        // locale, the prefix Locale.US.
        Debug.print(String.format(Locale.US, "[%s:%s] %s", view.getClass().getSimpleName(), view.getTag(), String.format(format, args)));
    }

    /**
     * Requests a layout pass on the given view once it posts, if it hasn't been garbage collected.
     */
    public static boolean postRequestLayout(final View view) {
        // The queued task holds the view weakly so a pending post cannot keep a discarded view
        // alive; if it was collected the layout request is skipped.
        final WeakReference<View> weakViewRef = new WeakReference<View>(view);
        return view.post(new Runnable() {
            public void run() {
                View nView = weakViewRef.get();
                if(nView != null) {
                    nView.requestLayout();
                }
            }
        });
    }

    /**
     * Keeps a weak reference to the View and performs an action on it once it posts, if the view hasn't been garbage collected.
     */
    public static <V extends View> boolean post(final V view, final WeakRunnable<V> action) {
        // The action itself is held strongly by the queued task, so its args must not reference
        // the view, or the view could never be collected and the args never cleared.
        final WeakReference<V> weakViewRef = new WeakActionReference<V>(view, action);
        return view.post(new Runnable() {
            public void run() {
                V nView = weakViewRef.get();
                if(nView != null) {
                    action.run(nView);
                }
            }
        });
    }

    /**
     * Keeps a weak reference to the View and performs an action on it on the next drawing frame (when possible).
     */
    public static <V extends View> void postOnAnimation(final V view, final WeakRunnable<V> action) {
        // Unlike post, this gives no indication whether the task was queued.
        final WeakReference<V> weakViewRef = new WeakActionReference<V>(view, action);
        ViewCompat.postOnAnimation(view, new Runnable() {
            public void run() {
                V nView = weakViewRef.get();
                if(nView != null) {
                    action.run(nView);
                }
            }
        });
    }

    /**
     * Keeps a weak reference to the View and performs an action on it after the delayMillis time, if the view hasn't been garbage collected.
     */
    public static <V extends View> boolean postDelayed(final V view, final WeakRunnable<V> action, long delayMillis) {
        final WeakReference<V> weakViewRef = new WeakActionReference<V>(view, action);
        return view.postDelayed(new Runnable() {
            public void run() {
                V aView = weakViewRef.get();
                if(aView != null) {
                    action.run(aView);
                }
            }
        }, delayMillis);
    }

    // Shared by every WeakActionReference; its finalizeReferent callbacks may run off the UI
    // thread, so WeakRunnable.clear can race with a running action.
    private static final FinalizableReferenceQueue postRefQueue = new FinalizableReferenceQueue();
    // One CleanupView per activity, created lazily on the first postWhenAttached for that
    // activity.
    private static final Map<Activity, CleanupView> cleanupViews = new WeakHashMap<Activity, CleanupView>();

    /** same as View.post, but the posted task only holds the action weakly; a cleanup view added to the activity keeps it strongly until it runs or that view is detached */
    public static boolean postWhenAttached(View view, final Runnable strongRunnable) {
        // With a non-Activity context there is no cleanup view, and the runnable is held only
        // weakly, so it may be collected and silently skipped before it runs.
        CleanupView cleanupView = null;
        if(view.getContext() instanceof Activity) {
            Activity activity = (Activity) view.getContext();
            cleanupView = cleanupViews.get(activity);
            if(cleanupView == null) {
                cleanupViews.put(activity, cleanupView = new CleanupView(activity));
                // Adding the view to the activity's content makes its detach callback fire when
                // the window goes away, releasing every retained runnable.
                activity.addContentView(cleanupView, new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        final CleanupView finalCleanupView = cleanupView;
        final WeakReference<Runnable> weakRunnable = new WeakReference<Runnable>(strongRunnable);
        // The strong reference is dropped just before running, so the set holds the runnable only
        // while it is pending.
        boolean posted = view.post(new Runnable() {
            public void run() {
                Runnable runnable = weakRunnable.get();
                if(runnable == null) {
                    Debug.print("Runnable is gone");
                    return;
                }
                if(finalCleanupView != null) {
                    finalCleanupView.removePost(runnable);
                }
                runnable.run();
            }
        });
        // Retained only if the post was accepted; a rejected post leaves nothing to release later.
        if(posted) {
            if(finalCleanupView != null) {
                finalCleanupView.addPost(strongRunnable);
            }
        }
        return posted;
    }

    /** same as View.post, but only if the view's handler is currently available (e.g., the view is attached to a window) */
    public static boolean postIfAttached(View view, Runnable action) {
        Handler handler = view.getHandler();
        // Returns false without queueing when the view has no handler, e.g. before attachment or
        // after detachment.
        return handler != null && handler.post(action);
    }

    private static class CleanupView extends View {
        public CleanupView(Context context) {
            super(context);
        }

        /**
         * A set, so posting the same runnable twice stores it once; the first run removes it and
         * the second pending post then holds it only weakly.
         */
        private final Set<Runnable> postRunnables = Sets.newHashSet();

        void addPost(Runnable runnable) {
            postRunnables.add(runnable);
        }

        public void removePost(Runnable runnable) {
            postRunnables.remove(runnable);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Dropping the strong references lets tasks still pending for a torn-down window be
            // collected and skipped. The view holds its activity, so its entry goes too, or the
            // weak map would keep the activity.
            postRunnables.clear();
            cleanupViews.remove(getContext());
            super.onDetachedFromWindow();
        }
    }

    /**
     * Defines a task to operate on a View that can be invoked with View.post,
     * equivalent to view -&gt; { ...; }<br/>
     * This class also provides random data storage for use by subclasses, which is cleared once the View has been garbage collected.
     */
    public static abstract class WeakRunnable<V extends View> implements Threading.Task<V> {
        /**
         * Storage for subclasses; clear() nulls the entries but keeps the array length, so
         * subclasses must handle null args.
         */
        protected final Object[] args;
        protected WeakRunnable(Object... args) {
            this.args = args;
        }

        public abstract void run(V view);

        public void clear() {
            // simply clear out our data
            for(int i=0; i < args.length; ++i) {
                args[i] = null;
            }
        }
    }

    /**
     * Clears the WeakRunnable's data when the View is GC'd.
     */
    private static class WeakActionReference<V extends View> extends FinalizableWeakReference<V> {
        private final WeakRunnable<V> action;

        public WeakActionReference(V referent, WeakRunnable<V> action) {
            super(referent, postRefQueue);
            this.action = action;
        }

        /**
         * Runs once the view has been collected, which can be after its last posted action already
         * ran.
         */
        @Override
        public void finalizeReferent() {
            action.clear();
        }
    }

    /**
     * Recursive method that walks the view hierarchy and calls requestLayout() on any and all subviews, not including the top-level view.
     */
    public static void requestLayoutAllChildren(ViewGroup view) {
        // Depth-first; the given group itself gets no requestLayout, and recursion depth equals
        // hierarchy depth.
        for(int v=0; v < view.getChildCount(); ++v) {
            View child = view.getChildAt(v);
            child.requestLayout();
            if(child instanceof ViewGroup)
                requestLayoutAllChildren((ViewGroup)child);
        }
    }

    // loads a ColorStateList from an XML resource, returning null if it can't be parsed
    public static ColorStateList colorsFromResource(int resId, Resources resources) {
        ColorStateList sl = null;
        // Parse and I/O errors return null; a missing resource id throws
        // Resources.NotFoundException, which is not caught. The parser is closed either way.
        try (XmlResourceParser xpp = resources.getXml(resId)) {
            sl = ColorStateList.createFromXml(resources, xpp);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sl;
    }

    /**
     * Updates the Rect to the given values and returns true if the values were different.
     * @return true if the Rect changed values
     */
    public static boolean updateRect(Rect rect, int left, int top, int right, int bottom) {
        // E.g. a rect at (0,0,10,10) updated to (0,0,10,12) returns true; the same values return
        // false without touching it.
        if(rect.left == left && rect.top == top && rect.right == right && rect.bottom == bottom) {
            return false;
        }
        rect.set(left, top, right, bottom);
        return true;
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setPaddingLeft(View view, int left) {
        // Each wrapper builds a fresh operator, so didChange() reports only this single call.
        return viewop(view).setPaddingLeft(left).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setPaddingTop(View view, int top) {
        return viewop(view).setPaddingTop(top).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setPaddingRight(View view, int right) {
        return viewop(view).setPaddingRight(right).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setPaddingBottom(View view, int bottom) {
        return viewop(view).setPaddingBottom(bottom).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static int getMarginLeft(View view) {
        return viewop(view).getMarginLeft();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static int getMarginTop(View view) {
        return viewop(view).getMarginTop();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static int getMarginRight(View view) {
        return viewop(view).getMarginRight();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static int getMarginBottom(View view) {
        return viewop(view).getMarginBottom();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMargin(View view, int margin) {
        return viewop(view).setMargin(margin).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMargin(View view, int margin, boolean layout) {
        return viewop(view).setMargin(margin, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginLeft(View view, int left) {
        return viewop(view).setMarginLeft(left).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginLeft(View view, int left, boolean layout) {
        return viewop(view).setMarginLeft(left, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginTop(View view, int top) {
        return viewop(view).setMarginTop(top).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginTop(View view, int top, boolean layout) {
        return viewop(view).setMarginTop(top, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginRight(View view, int right) {
        return viewop(view).setMarginRight(right).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginRight(View view, int right, boolean layout) {
        return viewop(view).setMarginRight(right, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginBottom(View view, int bottom) {
        return viewop(view).setMarginBottom(bottom).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setMarginBottom(View view, int bottom, boolean layout) {
        return viewop(view).setMarginBottom(bottom, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setWidth(View view, int width) {
        return viewop(view).setWidth(width).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setWidth(View view, int width, boolean layout) {
        return viewop(view).setWidth(width, layout).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setHeight(View view, int height) {
        return viewop(view).setHeight(height).didChange();
    }

    /** @see com.brisalio.util.ViewOperator */
    @Deprecated
    public static boolean setHeight(View view, int height, boolean layout) {
        return viewop(view).setHeight(height, layout).didChange();
    }

}
