package com.brisalio.util;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisalio.widget.AnimatedLinearLayout;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/**
 * @see com.brisalio.util.ViewUtils
 */
public class ViewOperator {
    /**
     * The wrapped view is fixed for the operator's lifetime; it can be null when built from a
     * findViewById lookup that found nothing, and then every setter throws.
     */
    private final View view;

    /**
     * Reflects only the most recent operation, so didChange() after a chain reports on the last
     * call alone.
     */
    private boolean changed;

    /**
     * Sticky across a chain: once any call changes something, later no-op calls never clear it.
     */
    private boolean anyChanged;

    /**
     * Package-private, so operators are created through ViewUtils.viewop or subview.
     */
    ViewOperator(View view) {
        this.view = view;
    }

    public View get() {
        return view;
    }

    /**
     * The child operator starts with fresh change flags; its changes do not feed this operator's
     * didAnyChange().
     */
    public ViewOperator subview(int id) {
        return new ViewOperator(view.findViewById(id));
    }

    public boolean didChange() {
        return changed;
    }

    public boolean didAnyChange() {
        return anyChanged;
    }

    private ViewOperator setChanged(boolean changed) {
        // OR-assign keeps anyChanged true even after a later nochange().
        anyChanged |= changed;
        this.changed = changed;
        return this;
    }

    private ViewOperator changed() {
        return setChanged(true);
    }

    /**
     * Margin, width and height setters mutate the existing LayoutParams in place, which does not
     * trigger a layout by itself; pass false to batch several edits and request layout once.
     */
    private ViewOperator changedAndLayout(boolean doLayout) {
        if(doLayout) {
            view.requestLayout();
        }
        return changed();
    }

    private ViewOperator nochange() {
        return setChanged(false);
    }

    /**
     * Sets the color of the view, cast as an ImageView, using a color value, not resource ID.
     */
    public ViewOperator colorImage(int color) {
        ((ImageView) view).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        // Always reports a change; the current filter is not compared.
        return changed();
    }

    /**
     * Sets the color of the view, cast as a TextView, using a color value, not resource ID.
     */
    public ViewOperator colorText(int color) {
        ((TextView) view).setTextColor(color);
        // Always reports a change; the current color is not compared.
        return changed();
    }

    /**
     * Sets the text of the view, cast as a TextView. If the text is empty, hides it.
     */
    public ViewOperator setText(CharSequence text) {
        return setText(text, true);
    }

    /**
     * Sets the text of the view, cast as a TextView, optionally hiding it if it is empty.
     * @param hideIfEmpty true if the view should be hidden if the given text is empty
     */
    public ViewOperator setText(CharSequence text, boolean hideIfEmpty) {
        TextView tview = (TextView) view;
        if(hideIfEmpty) {
            // Visibility is applied before the equality check, so it is corrected even when the
            // text is unchanged; null text counts as empty and hides the view.
            tview.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
        // CharSequence equality is type-specific, so a String and a styled text with the same
        // characters compare unequal and count as a change.
        if(tview.getText().equals(text)) {
            return nochange();
        }
        tview.setText(text);
        return changed();
    }

    /**
     * Sets visibility on the view. Does not animate.
     * @param show true if the view should be shown, false to hide it
     */
    public ViewOperator setVisible(boolean show) {
        return setVisible(show, false);
    }

    /**
     * Sets visibility on the view. Optionally animates if the parent container is of type AnimatedLinearLayout.
     * @param show true if the view should be shown, false to hide it
     * @param animate true if you want the change to animate
     * @return this convenience handle
     */
    public ViewOperator setVisible(boolean show, boolean animate) {
        // Animation applies only when the direct parent is an AnimatedLinearLayout; otherwise the
        // change is immediate.
        if(animate & view.getParent() instanceof AnimatedLinearLayout) {
            AnimatedLinearLayout parent = (AnimatedLinearLayout)view.getParent();
            // the animated path always reports a change, regardless of the current visibility
            if(show) {
                // tell the parent to animate its layout changes
                parent.shouldAnimate();
                view.setVisibility(View.VISIBLE);
            }
            else {
                // show animated removal of view
                parent.animateHide(view);
            }
            return changed();
        }
        else if(show && view.getVisibility() == View.VISIBLE
                || !show && view.getVisibility() == View.GONE) {
            return nochange();
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        return changed();
    }

    /**
     * Sets the alpha for the view.
     * @param alpha alpha value clamped to [0,1.0]
     */
    @SuppressLint("NewApi")
    public ViewOperator setAlpha(float alpha) {
        // Out-of-range input is clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.
        alpha = Math.min(1f, Math.max(0f, alpha));
        // Only this branch detects an unchanged alpha; the older branch reports a change for every
        // alpha below 1, even a repeated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // API 11 introduces setAlpha which does not animate
            if(view.getAlpha() == alpha) {
                return nochange();
            }
            view.setAlpha(alpha);
            return changed();
        }
        else { // animation tricks ahead!
            // Alpha 1 with no animation already means fully opaque, so there is nothing to undo.
            if(alpha == 1f) {
                if(view.getAnimation() == null) {
                    return nochange();
                }
                // fully opaque; just clear the previous alpha animation
                view.setAnimation(null);
            }
            else {
                AlphaAnimation animation = new AlphaAnimation(alpha, alpha); // our animation doesn't include any change of alpha, only the final alpha value we select
                animation.setDuration(0); // happens instantly (it'd slow things down if it didn't!)
                animation.setFillEnabled(true); // enable filling
                animation.setFillAfter(true); // retain the final alpha set by the animation
                view.startAnimation(animation);
            }
            return changed();
        }
    }

    /**
     * setPadding requests its own layout, so the padding setters take no layout flag.
     */
    public ViewOperator setPaddingLeft(int left) {
        if(left == view.getPaddingLeft()) {
            return nochange();
        }
        view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return changed();
    }

    public ViewOperator setPaddingTop(int top) {
        if(top == view.getPaddingTop()) {
            return nochange();
        }
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
        return changed();
    }

    public ViewOperator setPaddingRight(int right) {
        if(right == view.getPaddingRight()) {
            return nochange();
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), right, view.getPaddingBottom());
        return changed();
    }

    public ViewOperator setPaddingBottom(int bottom) {
        if(bottom == view.getPaddingBottom()) {
            return nochange();
        }
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottom);
        return changed();
    }

    /**
     * Returns 0 when the view has no LayoutParams or ones without margins, so 0 cannot tell "no
     * margin" from "margins unsupported".
     */
    public int getMarginLeft() {
        LayoutParams lp = view.getLayoutParams();
        return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams)lp).leftMargin
                : 0;
    }

    public int getMarginTop() {
        LayoutParams lp = view.getLayoutParams();
        return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams)lp).topMargin
                : 0;
    }

    public int getMarginRight() {
        LayoutParams lp = view.getLayoutParams();
        return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams)lp).rightMargin
                : 0;
    }

    public int getMarginBottom() {
        LayoutParams lp = view.getLayoutParams();
        return (lp instanceof MarginLayoutParams) ? ((MarginLayoutParams)lp).bottomMargin
                : 0;
    }

    /**
     * Installs MarginLayoutParams when missing, copying width and height from existing params or
     * defaulting to WRAP_CONTENT for both; reading through this method can therefore replace the
     * view's params object.
     */
    protected MarginLayoutParams getMarginLayoutParams() {
        LayoutParams lp = view.getLayoutParams();
        if(!(lp instanceof MarginLayoutParams)) {
            view.setLayoutParams( (lp == null) ?
                    new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) :
                    new MarginLayoutParams(lp) );
        }
        return (MarginLayoutParams)view.getLayoutParams();
    }

    public ViewOperator setMargin(int margin) {
        return setMargin(margin, true);
    }

    public ViewOperator setMargin(int margin, boolean layout) {
        MarginLayoutParams mlp = getMarginLayoutParams();
        // A no-op only when all four margins already equal the value.
        if(margin == mlp.topMargin && margin == mlp.rightMargin && margin == mlp.bottomMargin && margin == mlp.leftMargin) {
            return nochange();
        }
        mlp.setMargins(margin, margin, margin, margin);
        return changedAndLayout(layout);
    }

    public ViewOperator setMarginLeft(int margin) {
        return setMarginLeft(margin, true);
    }

    public ViewOperator setMarginLeft(int margin, boolean layout) {
        MarginLayoutParams mlp = getMarginLayoutParams();
        if(margin == mlp.leftMargin) {
            return nochange();
        }
        mlp.setMargins(margin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
        return changedAndLayout(layout);
    }

    public ViewOperator setMarginTop(int margin) {
        return setMarginTop(margin, true);
    }

    public ViewOperator setMarginTop(int margin, boolean layout) {
        MarginLayoutParams mlp = getMarginLayoutParams();
        if(margin == mlp.topMargin) {
            return nochange();
        }
        mlp.setMargins(mlp.leftMargin, margin, mlp.rightMargin, mlp.bottomMargin);
        return changedAndLayout(layout);
    }

    public ViewOperator setMarginRight(int margin) {
        return setMarginRight(margin, true);
    }

    public ViewOperator setMarginRight(int margin, boolean layout) {
        MarginLayoutParams mlp = getMarginLayoutParams();
        if(margin == mlp.rightMargin) {
            return nochange();
        }
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, margin, mlp.bottomMargin);
        return changedAndLayout(layout);
    }

    public ViewOperator setMarginBottom(int margin) {
        return setMarginBottom(margin, true);
    }

    public ViewOperator setMarginBottom(int margin, boolean layout) {
        MarginLayoutParams mlp = getMarginLayoutParams();
        if(margin == mlp.bottomMargin) {
            return nochange();
        }
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, margin);
        return changedAndLayout(layout);
    }

    public ViewOperator setWidth(int width) {
        return setWidth(width, true);
    }

    public ViewOperator setWidth(int width, boolean layout) {
        LayoutParams lp = view.getLayoutParams();
        // Views without LayoutParams yet (e.g. not added to a parent) are left untouched and
        // report no change.
        if(lp == null || lp.width == width) {
            return nochange();
        }
        lp.width = width;
        return changedAndLayout(layout);
    }

    public ViewOperator setHeight(int height) {
        return setHeight(height, true);
    }

    public ViewOperator setHeight(int height, boolean layout) {
        LayoutParams lp = view.getLayoutParams();
        if(lp == null || lp.height == height) {
            return nochange();
        }
        lp.height = height;
        return changedAndLayout(layout);
    }

    /**
     * A live read-only view of the children, not a copy: it reflects later additions and removals,
     * and add or set throw UnsupportedOperationException.
     */
    public List<View> children() {
        if(!(view instanceof ViewGroup)) {
            // Non-container views yield an immutable empty list.
            return Collections.emptyList();
        }
        final ViewGroup group = (ViewGroup)view;
        return new AbstractList<View>() {
            @Override
            public View get(int location) {
                return group.getChildAt(location);
            }
            @Override
            public int size() {
                return group.getChildCount();
            }
        };
    }
}
