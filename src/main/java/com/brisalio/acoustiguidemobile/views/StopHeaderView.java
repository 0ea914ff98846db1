/*
 * Runs the header bar of a stop screen: a back button, a slide-out row of actions (show on map,
 * share, favourite) opened by the X button, and a share menu with one button per enabled provider.
 * The constructor counts the enabled actions and share providers from AMConfig, and those two
 * counts decide whether X exists, whether share opens the menu or goes straight to
 * AGMShareActivity, and how back behaves. The flags extended and menuVisible track the row and the
 * menu, and onBack closes the menu before the row. A share-menu button resets endAnimationCounter,
 * then closes the menu and the row, and their animation ends drive the counter to the listener.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.AGMShareActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Favorites;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AnimationListenerBase;
import com.brisalio.share.IShareProvider;
import com.brisalio.share.ShareCentre;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopHeaderView extends RelativeLayout {
	public interface AnimationEventsListner {
		void onAnimationEnds();
	}
	/**
	 * How many of favourites, map and sharing are enabled, from 0 to 3; for example, favourites
	 * and map on with sharing off gives 2.
	 */
	int possibleActions = 0;
	/**
	 * How many of Facebook, Twitter and Email sharing are enabled, from 0 to 3; more than one
	 * means share opens a provider menu.
	 */
	int possibleShareActions = 0;
	/**
	 * Reset to 0 before a share-menu close; the menu retract and the two instant animations in
	 * hideButtons each add one.
	 */
	int endAnimationCounter = 0;
	/**
	 * Replaced, not added to: each X tap with the menu closed overwrites whatever was set before.
	 */
	private  StopHeaderView.AnimationEventsListner animationEventsListner;
	public void setAnimationEventListener(AnimationEventsListner animationEventsListner){
		this.animationEventsListner = animationEventsListner;
	}
	/**
	 * The listener fires only on the exact step to 3, so it runs once per reset. Until one is set,
	 * as with a lone map button, which has no X to set it, there is nothing to tell.
	 */
	private void incrementEndAnimationAndNotify(){
		endAnimationCounter++;
		if (endAnimationCounter == 3 && animationEventsListner != null){
			animationEventsListner.onAnimationEnds();
		}
	}

	/**
	 * With only one action and several providers, the back button shows an X image while the share
	 * menu is open; its tag "x" or "back" records which image it holds.
	 */
	ImageButton backButton;
	/**
	 * True while the action row is slid out; flipped at the start of showHideButtons, before the
	 * animations run.
	 */
	private boolean extended = false;
    private boolean menuVisible = false;

    public StopHeaderView(Context context) {
        this(context, null);
    }

    /**
     * updateButtons runs here with stop still null, so all three action buttons start hidden until
     * setStop is called.
     */
    public StopHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.stop_header, this);

        SlideoutLayout slideout = (SlideoutLayout)findViewById(R.id.header_slideout);
        slideout.setDuration(300);

        updateButtons();

		// Each enabled feature adds one, so possibleActions ends between 0 and 3.
		if (AMConfig.areFavouritesEnabled())
			possibleActions = possibleActions + 1;
		if (AMConfig.isMapEnabled())
			possibleActions = possibleActions + 1;
		if (AMConfig.isSharingEnabled())
			possibleActions = possibleActions + 1;

		if (AMConfig.isSharingFacebookEnabled()){
			possibleShareActions = possibleShareActions + 1;
		}
		if (AMConfig.isSharingTwitterEnabled()){
			possibleShareActions = possibleShareActions + 1;
		}
		if (AMConfig.isSharingEmailEnabled()){
			possibleShareActions = possibleShareActions + 1;
		}

        backButton = (ImageButton)findViewById(R.id.back);

		// With the menu closed, X toggles the action row; with it open, X only closes the menu.
		findViewById(R.id.header_x).setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				// Installing a listener that does nothing drops any listener set earlier, so a
				// later count to 3 reaches nobody else.
				if (!menuVisible){
					setAnimationEventListener(new AnimationEventsListner() {
						@Override
						public void onAnimationEnds() {

						}
					});
					showHideButtons(!extended);
				}
				else
					showHideMenu(false);
	        }
	    });

        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

				// If share is the only action, the back button becomes an X so that back closes
				// the menu; onBack swaps it back.
				if (possibleShareActions > 1){
					if (possibleActions == 1){
						backButton.setImageResource(R.drawable.selector_x_button);
						backButton.setTag("x");
					}
					showShareMenu();
				}
				else{
					// Single-provider path: the post is built here and handed straight to the
					// share activity, with no menu.
					IShareProvider.Post post = new IShareProvider.Post() {
						@Override
						public boolean isPostImageAllowed(String providerName) {
							return AMConfig.isSharingAllowPhoto();
						}
						@Override
						public Uri getPostImage(String providerName) {
							if (AMConfig.isPhotoSharingEnabled()) {
								return null;
							}
							return null;
						}

						@Override
						public String getPostText(String providerName) {
							return getPostTextByProvider(providerName);
						}

						@Override
						public String getPostTitle(String providerName) {
							String title = AMConfig.getShareTitleForProvider(providerName);
							if (title == null)
								title = S.APPLICATION_TITLE();

							return title;
						}
					};

					// The checks run Facebook, Twitter, Email and the last enabled one wins; on
					// this path at most one provider is enabled, so that one is used.
					String providerName = "";
					if (AMConfig.isSharingFacebookEnabled())
					{
						providerName = "Facebook";
					}
					if (AMConfig.isSharingTwitterEnabled())
					{
						providerName = "Twitter";
					}
					if (AMConfig.isSharingEmailEnabled())
					{
						providerName = "Email";
					}

					Intent intent = new Intent(v.getContext(), AGMShareActivity.class);
					ShareCentre.putIntentExtrasForPost(intent, providerName, post);
					v.getContext().startActivity(intent);
				}
            }
        });

        // A null stop makes the tap do nothing; otherwise the toggle is redrawn by updateButtons
        // and the row collapses.
        findViewById(R.id.favourite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stop != null) {
                    Favorites.toggleFavorite(stop);
                    updateButtons();
					showHideButtons(false);
                }
            }
        });

        findViewById(R.id.show_on_map).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Collapses the row at once, with no animation, before the map screen opens.
				hideButtons();
                StopActivity.showOnMap(getContext(), stop);
            }
        });


        // With one action or none there is nothing to toggle, so X is hidden, the row stays shown
        // and only icons appear, without labels.
        if (possibleActions <= 1){
			ViewUtils.viewop(this, R.id.header_x).setVisible(false);
			ViewUtils.viewop(this, R.id.header_buttons).setVisible(true);

			ViewUtils.viewop(this, R.id.share_text).setVisible(false);
			ViewUtils.viewop(this, R.id.show_on_map_text).setVisible(false);
			ViewUtils.viewop(this, R.id.favourite_text).setVisible(false);
        }
    }


    private Stop stop = null;
    /**
     * Redraws which buttons show, their tint and the favourite state for the new stop.
     */
    public void setStop(Stop stop) {
        this.stop = stop;
        updateButtons();
    }

	/**
	 * Looks for text in order: the AMConfig message for the provider, then the default text, which
	 * a provider's own string resource replaces unless it reads "TBD" in any case. Provider names
	 * are matched ignoring case.
	 */
	public String getPostTextFormatStringByProvider(String providerName){
		String returnText = AMConfig.getShareMessageForProvider(providerName);
		if (returnText == null)
		{
			returnText = S.SHARING_DEFAULT_TEXT();
			Resources res = this.getResources();
			if (providerName.equalsIgnoreCase("Facebook"))
			{
				if (!res.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK).equalsIgnoreCase("TBD"))
				{
					returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_FACEBOOK);
				}
			}
			if (providerName.equalsIgnoreCase("Twitter"))
			{
				if (!res.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER).equalsIgnoreCase("TBD"))
				{
					returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_TWITTER);
				}
			}
			if (providerName.equalsIgnoreCase("Email"))
			{
				if (!res.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL).equalsIgnoreCase("TBD"))
				{
					returnText = res.getString(R.string.SHARING_DEFAULT_TEXT_EMAIL);
				}

			}
		}
		return  returnText;
	}

    /**
     * Needs a non-null stop, since stop.i18n is read; if there is no localized entry, title is
     * replaced by an empty string.
     */
    public String getPostTextByProvider(String providerName){
        String template = getPostTextFormatStringByProvider(providerName);
		Stop.StopByLanguage localeStop =  Util.byLanguage(stop.i18n);
        Map<String, String> replacements = new ImmutableMap.Builder<String, String>()
                .put("title", localeStop != null ?  localeStop.title : "")
                .build();
        return getTextFormTemplate(template, replacements);
    }

    /**
     * Replaces each {{key}} with the value from replacements, trimming spaces inside the braces;
     * the non-greedy match stops at the first closing braces. Keys with no value are copied
     * unchanged. Example: "See {{ title }} at {{place}}" with title "Hall" gives "See Hall at
     * {{place}}".
     */
    private String getTextFormTemplate(String template, Map<String, String> replacements){
        Pattern customPattern = Pattern.compile("\\{\\{\\s*(.*?)\\s*\\}\\}");
        Matcher keywordMatcher = customPattern.matcher(template);
        // lastEnd marks where copying of literal text resumes after each placeholder.
        int lastEnd = 0;
        StringBuilder sb = new StringBuilder();
        while (keywordMatcher.find()) {
            String key = keywordMatcher.group(1);
            String replacement = replacements.get(key);
            sb.append(template.substring(lastEnd, keywordMatcher.start()));
            if (replacement == null) {
                sb.append(keywordMatcher.group(0));
            } else {
                sb.append(replacement);
            }

            lastEnd = keywordMatcher.end();
        }

        // Copies whatever follows the last placeholder, or the whole template if none matched.
        sb.append(template.substring(lastEnd, template.length()));
        return sb.toString();
    }

    /**
     * Returns true when back was used to close something; it closes the menu first and otherwise
     * the row, and false lets the caller handle back itself.
     */
    public boolean onBack() {
		// Undoes the X image set when the share menu opened, before the menu is closed below.
		if (possibleActions == 1 && possibleShareActions > 1) {
			String currentBackButtonTag = (String) backButton.getTag();
			if ("x".equals(currentBackButtonTag)) {
				backButton.setTag("back");
				backButton.setImageResource(R.drawable.selector_back_button);
			}
		}

        if (menuVisible)
            showHideMenu(false);
        else if (extended)
            showHideButtons(false);
        else {
            return false;
        }

        return true;
    }

    /**
     * Measures the row up to the header width; if the row plus X is wider than the header, labels
     * are dropped for icons. Example: header 360px, row 320px, X 56px gives 376 > 360, so only
     * icons show. Labels hidden here are not shown again by this method.
     */
    private void ensureButtonsFit() {
        View header = findViewById(R.id.header_bar);
        View slideout = findViewById(R.id.header_slideout);
        View X = findViewById(R.id.header_x);

        // AT_MOST lets the row take its natural width within the header; EXACTLY fixes its height
        // to the bar.
        int widthDims = MeasureSpec.makeMeasureSpec(header.getWidth(), MeasureSpec.AT_MOST);
        int heightDims = MeasureSpec.makeMeasureSpec(header.getHeight(), MeasureSpec.EXACTLY);

        slideout.measure(widthDims, heightDims);

        if (header.getWidth() < slideout.getMeasuredWidth() + X.getWidth()) {
            findViewById(R.id.show_on_map_text).setVisibility(GONE);
            findViewById(R.id.share_text).setVisibility(GONE);
            findViewById(R.id.favourite_text).setVisibility(GONE);

            // Have a minimum padding even for the icons
            int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

            ViewUtils.viewop(findViewById(R.id.show_on_map)).setPaddingLeft(pad);
            ViewUtils.viewop(findViewById(R.id.share)).setPaddingLeft(pad);
            ViewUtils.viewop(findViewById(R.id.favourite)).setPaddingLeft(pad);

            slideout.requestLayout();
        }
    }

    /**
     * Does nothing when already in the requested state. A width of MATCH_PARENT gives the
     * expand room to measure into. On hide, WRAP_CONTENT is applied only after the retract
     * ends, so the bar does not jump mid-animation.
     */
    protected void showHideButtons(boolean show) {
        if (extended != show) {
            extended = show;

            final View X = findViewById(R.id.header_x);
            final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.header_slideout);
            final ViewGroup.LayoutParams lp = slider.getLayoutParams();

            // Restores the 300 ms duration, since hideButtons sets it to 0.
            slider.setDuration(300);

            if (show) {
                // The row must be visible before the expand, or the slider would open on nothing.
                findViewById(R.id.header_buttons).setVisibility(VISIBLE);
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                slider.setLayoutParams(lp);
                X.setContentDescription(S.LABEL_CLOSE());
                // Runs after the width becomes MATCH_PARENT so that the measure has the full
                // header to fit into.
                ensureButtonsFit();
                X.requestLayout();
                slider.triggerExpand();
                Accessibility.makeAnnouncement(X, S.LABEL_MORE());
            }
            else {
                // The back button is shown again before the retract so that its fade-in below can
                // be seen.
                findViewById(R.id.back).setVisibility(VISIBLE);
                X.setContentDescription(S.LABEL_MORE());
                slider.triggerRetract(new Runnable() {
                    @Override
                    public void run() {
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        slider.setLayoutParams(lp);
						// With one action or fewer the row stays shown, to match the constructor's
						// always-visible setup.
						if (possibleActions > 1){
							findViewById(R.id.header_buttons).setVisibility(GONE);
						}
                    }
                });
            }


            // Rotate the button gracefully
            RotateAnimation rotation = new RotateAnimation(
                    extended ? 0 : -45,
                    !extended ? 0 : -45,
                    X.getMeasuredWidth()/2,
                    X.getMeasuredHeight()/2
            );
            // extended has already been flipped, so showing turns X from 0 to -45 degrees about
            // its centre; only then is the end angle kept, since hiding ends at 0 anyway.
            rotation.setFillAfter(show);
            rotation.setDuration(slider.getDuration());
            rotation.setAnimationListener(new AnimationListenerBase(null) {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The back button is removed only after the rotation ends, once its fade-out
                    // has finished.
                    if (show)
                        findViewById(R.id.back).setVisibility(GONE);
                    super.onAnimationEnd(animation);
                }
            });
            X.startAnimation(rotation);


            // Fade the back button
            AlphaAnimation alpha = new AlphaAnimation(extended ? 1 : 0, !extended ? 1 : 0);
            alpha.setFillAfter(show);
            alpha.setDuration(slider.getDuration());
            findViewById(R.id.back).startAnimation(alpha);
        }
    }


	/**
	 * Instant collapse with no extended check: it always resets the row and plays zero-length
	 * animations, whose two end callbacks add to endAnimationCounter.
	 */
	protected void hideButtons() {
		extended = false;

		findViewById(R.id.back).setVisibility(VISIBLE);
		final View X = findViewById(R.id.header_x);
		final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.header_slideout);
		// This zero duration stays on the slider until showHideButtons sets 300 again.
		slider.setDuration(0);
		slider.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// With one action or fewer the buttons stay visible, as in showHideButtons.
		if (possibleActions > 1)
			findViewById(R.id.header_buttons).setVisibility(GONE);

		// Rotate the button gracefully
		RotateAnimation rotation = new RotateAnimation(
				extended ? 0 : -45,
				!extended ? 0 : -45,
				X.getMeasuredWidth()/2,
				X.getMeasuredHeight()/2
		);
		// extended is now false, so this turns X from -45 to 0 and keeps nothing after.
		rotation.setFillAfter(extended);
		rotation.setDuration(0);
		rotation.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation animation) {
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(animation);
			}
		});
		X.startAnimation(rotation);


		// Fade the back button
		AlphaAnimation alpha = new AlphaAnimation(extended ? 1 : 0, !extended ? 1 : 0);
		alpha.setFillAfter(extended);
		alpha.setDuration(0);
		alpha.setAnimationListener(new AnimationListenerBase(null) {
			@Override
			public void onAnimationEnd(Animation animation) {
				incrementEndAnimationAndNotify();
				super.onAnimationEnd(animation);
			}
		});
		findViewById(R.id.back).startAnimation(alpha);
	}

   /**
    * Only called with a non-null stop and non-empty location. The location must match
    * MapUtil.reLocation; if a map name comes from it and Datastore has no SiteMap of that name,
    * the map button is disabled. If no map name comes from it, the button stays enabled.
    */
   private boolean isMapForStopEnabled(){
	   boolean enable = true;
	   Matcher m = MapUtil.reLocation.matcher(stop.location);
	   if (m.matches()){
		   String map = MapUtil.mapNameFromStop(stop);
		   if (map != null){
			   SiteMap verMap = Datastore.getVersionByName(map, SiteMap.class);
			   if (verMap == null)
				   enable = false;
		   }
	   }
	   else
		   enable = false;
	   return enable;
   }

    private void updateButtons() {
		// The && chain stops early, so isMapForStopEnabled is reached only when the map is
		// enabled, a stop exists and its location is non-empty.
		boolean hasLocation = (AMConfig.isMapEnabled() && stop != null && !TextUtils.isEmpty(stop.location) && isMapForStopEnabled());
		boolean canShare = (AMConfig.isSharingEnabled() && stop != null);
		boolean canToggleFavorite = (AMConfig.areFavouritesEnabled() && stop != null);

        findViewById(R.id.show_on_map).setVisibility(hasLocation ? VISIBLE : GONE);
        findViewById(R.id.share).setVisibility(canShare ? VISIBLE : GONE);
        findViewById(R.id.favourite).setVisibility(canToggleFavorite ? VISIBLE : GONE);

        // The tour colour is multiplied over all three icons so they match the stop's tour.
        int colorInt = TourData.tourColorByStop(stop);
        ((ImageView)findViewById(R.id.show_on_map_icon)).setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.share_icon)).setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
        ImageView fav = ((ImageView) findViewById(R.id.favourite_icon));
        fav.setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY);
        boolean isFav = stop != null && Favorites.isFavorite(stop);
        fav.setImageResource(isFav ? R.drawable.selector_icon_fav_full : R.drawable.selector_icon_fav_empty);
        ((TextView) findViewById(R.id.favourite_text)).setText(isFav ? S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() : S.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE());
    }

    /**
     * Fades the action row against the menu. Opening leaves the row INVISIBLE, so it keeps its
     * space under the title; closing removes the provider buttons once the retract ends, so
     * showShareMenu can add them fresh next time.
     */
    private void showHideMenu(boolean show) {
        if (menuVisible != show) {
            menuVisible = show;

            final SlideoutLayout slideout = (SlideoutLayout)findViewById(R.id.header_menu_slider);
            // Opening fades the row from 1 to 0, and closing fades it from 0 to 1.
            AlphaAnimation alpha = new AlphaAnimation(show ? 1 : 0, !show ? 1 : 0);
            alpha.setDuration(slideout.getDuration());

            final View buttons = findViewById(R.id.header_buttons);
            final View shareTitle = findViewById(R.id.header_title);

            if (show) {
                slideout.triggerExpand();
                alpha.setAnimationListener(new AnimationListenerBase(null) {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttons.setVisibility(INVISIBLE);
                        shareTitle.setVisibility(VISIBLE);
                    }
                });
            }
            else {
                ViewUtils.viewop(this, R.id.header_title).setVisible(false);
                buttons.setVisibility(VISIBLE);
                slideout.triggerRetract(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup)findViewById(R.id.header_menu)).removeAllViews();
						// The menu's share in the three-step count; hideButtons supplies the other
						// two.
						incrementEndAnimationAndNotify();
                    }
                });
            }

            buttons.startAnimation(alpha);
        }
    }

	private void animateShareMenuCloseAndLunchActivity(){
		// Cleared first so that the one menu step and the two hideButtons steps reach exactly 3.
		endAnimationCounter = 0;
		showHideMenu(false);
		hideButtons();
	}
    private void showShareMenu() {
        // Guarding on menuVisible keeps a second tap from adding a second set of provider buttons.
        if (!menuVisible) {
            ViewGroup menu = (ViewGroup)findViewById(R.id.header_menu);
            Stop stop = this.stop;
            // With no stop, the buttons get colour 0 and no tour tint lookup is made.
            int colorInt = stop != null ? TourData.tourColorByStop(stop) : 0;
			IShareProvider.Post post = new IShareProvider.Post() {
				@Override
				public boolean isPostImageAllowed(String providerName) {
					return AMConfig.isSharingAllowPhoto();
				}
				@Override
				public Uri getPostImage(String providerName) {
					if (AMConfig.isPhotoSharingEnabled()) {
						return null;
					}
					return null;
				}

				@Override
				public String getPostText(String providerName) {
					return getPostTextByProvider(providerName);
				}

				@Override
				public String getPostTitle(String providerName) {
					String title = AMConfig.getShareTitleForProvider(providerName);
					if (title == null)
						title = S.APPLICATION_TITLE();

					return title;
				}
			};

			// Providers are added in the order Facebook, Twitter, Email, one button per enabled
			// provider.
			if (AMConfig.isSharingFacebookEnabled()){
				menu.addView(new ShareButton((Activity) getContext(), R.drawable.selector_icon_facebook, colorInt, S.SHARE_SERVICE_FACEBOOK(), "Facebook", post,
						new ShareButton.ShareButtonEventListener() {
							@Override
							public void onShare() {
								animateShareMenuCloseAndLunchActivity();
							}
						}, StopHeaderView.this));
			}
			if (AMConfig.isSharingTwitterEnabled()){
				menu.addView(new ShareButton((Activity) getContext(), R.drawable.selector_icon_twitter, colorInt, S.SHARE_SERVICE_TWITTER(), "Twitter", post,
						new ShareButton.ShareButtonEventListener() {
			                @Override
			                public void onShare() {
								animateShareMenuCloseAndLunchActivity();
			                }
			            }, StopHeaderView.this));
			}
			if (AMConfig.isSharingEmailEnabled()){
				menu.addView(new ShareButton((Activity) getContext(), R.drawable.selector_icon_email, colorInt, S.SHARE_SERVICE_EMAIL(), "Email", post,
						new ShareButton.ShareButtonEventListener() {
			                @Override
			                public void onShare() {
								animateShareMenuCloseAndLunchActivity();
			                }
			            }, StopHeaderView.this));
			}

			// If share is the only action there is no row to fade, so both flags are set and the
			// row is hidden directly. A later back or X then goes through showHideMenu(false),
			// which shows the row again.
			if (possibleActions > 1)
				showHideMenu(true);
			else{
				menuVisible = true;
				extended = true;
				ViewUtils.viewop(this, R.id.header_buttons).setVisible(false);
			}
        }
    }
}
