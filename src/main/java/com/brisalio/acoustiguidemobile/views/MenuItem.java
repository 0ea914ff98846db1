/*
 * A vertical menu row inflated from a layout, with a title, a right icon, a divider, and a left
 * slot. The left slot shows exactly one of an image icon, a text icon or an empty placeholder.
 * setIconLeft and setTextIcon switch between these. A colour of 0 means no override everywhere:
 * text falls back to a grey resource chosen by boldness, and icons lose their tint.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.util.ViewUtils;

public class MenuItem extends LinearLayout {
	public MenuItem(Context context) {
		super(context);
		setOrientation(VERTICAL);
		inflate(context, R.layout.menu_item, this);
	}

	public void setText(CharSequence text, int color, boolean bold) {
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(text);
		setTextStyle(color, bold);
	}
	
	public void setTextStyle(int color, boolean bold) {
		TextView textView = (TextView) findViewById(R.id.title);
		// Bold text defaults to am_grey and regular text to grey_102. A non-zero colour replaces
		// either.
		textView.setTextColor(getColor(color, bold ? R.color.am_grey : R.color.grey_102));
		textView.setTypeface(AMConfig.getFontRegularSemibold(bold ? Typeface.BOLD : Typeface.NORMAL));
	}

	public void setIconLeft(int res, int color) {
		setIcon(R.id.icon_left, res, color);
		// A resource of 0 hides the icon, and the placeholder takes its place. The text icon is
		// hidden in both cases.
		ViewUtils.viewop(this, R.id.text_icon_left).setVisible(false);
		ViewUtils.viewop(this, R.id.icon_left_none).setVisible(res==0);
	}
	public void setIconRight(int res, int color) {
		setIcon(R.id.icon_right, res, color);
	}

	/**
	 * Showing the text icon hides the image icon and the placeholder, so only one left element is
	 * visible.
	 */
	public void setTextIcon(CharSequence text) {
		ViewUtils.viewop(this, R.id.text_icon_left).setText(text);
		ViewUtils.viewop(this, R.id.text_icon_left).setVisible(true);
		ViewUtils.viewop(this, R.id.icon_left).setVisible(false);
		ViewUtils.viewop(this, R.id.icon_left_none).setVisible(false);
	}

	public void setDividerVisible(boolean visible) {
		ViewUtils.viewop(this, R.id.divider).setVisible(visible);
	}

	private void setIcon(int iconId, int res, int color) {
		ImageView image = (ImageView) findViewById(iconId);
		image.setImageResource(res);
		// Colour 0 removes any earlier tint. Without this, a reused row would keep its old tint.
		if(color == 0) {
			image.setColorFilter(null);
		} else {
			image.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		image.setVisibility(res == 0 ? View.GONE : View.VISIBLE);
	}
	
	private int getColor(int colorOverride, int defaultColorId) {
		return colorOverride == 0 ? getResources().getColor(defaultColorId) : colorOverride;
	}
}
