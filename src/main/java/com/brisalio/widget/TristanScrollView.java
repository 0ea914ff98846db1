package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that tells its listeners about every scroll, so content such as an
 * IrregularGridView can load what comes into view.
 */
public class TristanScrollView extends ScrollView {
    /** Told of every change of the scroll position. */
    public interface OnScrollListener {
        void onScrollChanged(TristanScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();

    public TristanScrollView(Context context) {
        super(context);
    }

    public TristanScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<OnScrollListener>(scrollListeners)) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
