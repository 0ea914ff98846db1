/*
 * Vertical icon-and-title buttons that open AGMShareActivity with the provider name and post
 * packed into the intent by ShareCentre. One constructor opens the share screen at once on click;
 * the other first notifies a listener and opens the screen only when a StopHeaderView reports that
 * its animation has ended.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.AGMShareActivity;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.util.ViewUtils;

public class ShareButton extends LinearLayout {
	private ShareButtonEventListener mEventListener;
	public interface ShareButtonEventListener {
		void onShare();
	}

	public ShareButton(final Activity context, int iconResId, int iconColor, String title, final String providerName, final IShareProvider.Post post) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.share_button, this);
		ViewUtils.viewop(this, R.id.icon).colorImage(iconColor);
		((ImageView)findViewById(R.id.icon)).setImageResource(iconResId);
		ViewUtils.viewop(this, R.id.title).setText(title);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a fresh intent, so repeated taps open the share screen again.
				Intent intent = new Intent(context, AGMShareActivity.class);
				ShareCentre.putIntentExtrasForPost(intent, providerName, post);
				context.startActivity(intent);
			}
		});
	}

	/** Share button that notifies a listener and starts sharing once the header animation ends*/
	public ShareButton(final Activity context, int iconResId, int iconColor, String title, final String providerName, final IShareProvider.Post post, ShareButtonEventListener input_listener, final View view) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		inflate(context, R.layout.share_button, this);
		mEventListener = input_listener;
		ViewUtils.viewop(this, R.id.icon).colorImage(iconColor);
		((ImageView)findViewById(R.id.icon)).setImageResource(iconResId);
		ViewUtils.viewop(this, R.id.title).setText(title);
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// view must be a StopHeaderView and input_listener non-null, or the click throws.
				// The end callback is attached before onShare is called, so it is already in place
				// for any animation that call starts.
				StopHeaderView parentView = (StopHeaderView)view;
				parentView.setAnimationEventListener(new StopHeaderView.AnimationEventsListner() {
					@Override
					public void onAnimationEnds() {
						Intent intent = new Intent(context, AGMShareActivity.class);
						ShareCentre.putIntentExtrasForPost(intent, providerName, post);
						context.startActivity(intent);
					}
				});
				mEventListener.onShare();
			}
		});
	}
}
