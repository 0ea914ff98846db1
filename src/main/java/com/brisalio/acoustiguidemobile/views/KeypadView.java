/*
 * Turns digits typed on a keypad into a stop code, looks that code up in Datastore and shows the
 * matching stops as pages of an InfiniteSpinner. The results list holds one inflated view per page
 * and is the spinner's data source. initCode and updateCode clear it and refill it, always with at
 * least one page, a blank placeholder when nothing matches, then reload the spinner. With parallel
 * numbering one code can match several stops, so the spinner scrolls and pagination dots plus left
 * and right arrows track the selected page. Otherwise a posted step strips the pager out of the
 * layout.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DownloadActivity;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Accessibility;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.InfiniteSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeypadView extends FrameLayout implements View.OnClickListener, InfiniteSpinner.Delegate,
		InfiniteSpinner.SpinnerAccessibilityDelegate {
	/**
	 * Page views in spinner order; getSpinnerItemCount and getSpinnerItemView read it directly, so
	 * it must be refilled before each reloadResults call.
	 */
	private List<View> results = new ArrayList<View>();

	/** If parallel numbering, a search will return all the stops with the entered numerical code.  Otherwise, search will
	 *  use a unique numerical code across all stops for lookup. 
	 */
	private boolean parallelNumbering;
	
	public KeypadView(Context context) {
		super(context);
		
		parallelNumbering = AMConfig.isParallelNumberingEnabled();
		
		inflate(context, R.layout.keypad_view, this);
		
		findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets to the empty code, which leaves one blank page and shows the prompt, then
				// announces the clear for accessibility.
				initCode("");
				TextView result_keypad_text=(TextView)findViewById(R.id.result_keypad_text);
				result_keypad_text.setText(S.KEYPAD_TEXT_PROMPT());
				Accessibility.makeAnnouncement(v, S.LABEL_CLEAR());
			}
		});
		
		InfiniteSpinner resultsParent = getResultsParent();
		// Each page is exactly as wide as the spinner and pages do not wrap around. Scrolling is
		// allowed only in parallel numbering mode, the only mode that can produce more than one
		// page.
		resultsParent.setConfig(new InfiniteSpinner.Config() {
			@Override
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				return false;
			}
			
			@Override
			public int getItemWidth(InfiniteSpinner spinner, int index, View view) {
				return spinner.getWidth();
			}
			
			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				return parallelNumbering && !results.isEmpty();
			}
		});
		resultsParent.setDelegate(this);
		resultsParent.setSpinnerAccessibilityDelegate(this);
		
		
		initCode("");
		
		// Posted so it runs after layout, when getRootView().getWidth() is real. Without parallel
		// numbering the space and pager are removed. When the pager was present, the animator is
		// also fixed at 104dp high and the arrow buttons are removed.
		post(new Runnable() {
			@Override
			public void run() {
				if(!parallelNumbering) {
					ViewAnimator animator = (ViewAnimator)findViewById(R.id.result_animator);
					LinearLayout parent = (LinearLayout)animator.findViewById(R.id.result_parent);
					View space = animator.findViewById(R.id.space);
					View pager = parent.findViewById(R.id.result_pager);
					if(space!=null)
						parent.removeView(space);
					if(pager!=null) {
						parent.removeView(pager);
						
						final float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104, getResources().getDisplayMetrics());
						animator.setLayoutParams(new LinearLayout.LayoutParams(getRootView().getWidth(), (int)height));
						View view = animator.findViewById(R.id.buttons_left);
						if(view!=null)
							((RelativeLayout)view.getParent()).removeView(view);
						view = animator.findViewById(R.id.buttons_right);
						if(view!=null)
							((RelativeLayout)view.getParent()).removeView(view);
					}
				}
			}
		});
	}

	private void updateCodeView(String code) {
		TextView codeView = (TextView)findViewById(R.id.code);
		codeView.setText(code);
		// An empty code would give screen readers nothing to read, so the prompt text is used as
		// its description instead.
		codeView.setContentDescription((code.length() == 0) ? S.KEYPAD_TEXT_PROMPT() : code);
		
		// INVISIBLE rather than GONE keeps the clear button's space, so the code view does not
		// shift when the first digit is typed.
		findViewById(R.id.clear).setVisibility((code.length()==0)?INVISIBLE:VISIBLE);
	}

	public void initCode(String code) {
		// The single blank page keeps the spinner non-empty; it has no tag, so tapping it does
		// nothing.
		clearResultNodes();
		createResultNode();
		reloadResults();
		updateCodeView(code);
		((ViewAnimator)findViewById(R.id.result_animator)).setDisplayedChild(0);
	}
	
	private View createResultNode() {
		FrameLayout result = new FrameLayout(getContext());
		inflate(getContext(), R.layout.keypad_view_result, result);
		
		// The width is read from keypad_container at the moment the page is created, so it
		// reflects whatever layout has happened by then.
		int width = findViewById(R.id.keypad_container).getWidth();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
		
		LinearLayout resultButton = (LinearLayout)result.findViewById(R.id.result_button);
		// Right-to-left locales align the result content to the right.
		resultButton.setGravity((StringUtils.isLocaleRightToLeft()? Gravity.RIGHT : Gravity.LEFT)|Gravity.CENTER_VERTICAL);
		
		result.getChildAt(0).setLayoutParams(params);
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the Stop set in updateCode; blank pages have none, so their taps are
				// ignored.
				Stop stop = (Stop)v.getTag();
				if(stop != null) {
					Intent intent = new Intent(getContext(), StopActivity.class);
					intent.putExtra(StopActivity.EXTRA_STOPID, stop.uid);
					getContext().startActivity(intent);
				}
			}
		});
		
		// Every created page is appended here, so callers clear the list first when they want a
		// fresh set.
		results.add(result);
		
		return result;
	}

	private InfiniteSpinner getResultsParent() {
		return (InfiniteSpinner)findViewById(R.id.result_container);
	}
	
	private void reloadResults() {
		getResultsParent().reloadData();
	}
	
	private void clearResultNodes() {
		results.clear();
	}
	
	public void tappedKeypadNumber(TextView v) {
		TextView codeView = (TextView)findViewById(R.id.code);
		String digit = v.getText().toString();
		String code = codeView.getText().toString();
		code = code + digit;
		// When a digit would push the code past the maximum length, typing starts over with that
		// digit. Example with a maximum of 3: "123" plus "4" gives "1234", which is too long, so
		// the code becomes "4".
		if (code.length() > AMConfig.getKeypadMaxCodeLength()) {
			code = digit;
		}
		updateCode(code);
	}
	
	protected void updateCode(String code) {
		updateCodeView(code);
		
		List<Stop> stops;
		// Parallel numbering can return several stops for one code; otherwise the single match, or
		// none, is wrapped so both modes share the loop below.
		if (parallelNumbering) {
			stops = Datastore.lookupStopsByCode(code);
		} else {
			Stop stop = Datastore.lookupStopByCode(code);
			if (stop != null) {
				stops = Collections.singletonList(stop);
			} else {
				stops = Collections.emptyList();
			}
		}

		// Pages are rebuilt from scratch for every code change.
		clearResultNodes();

		if(stops.size() > 0) {
			for (Stop stop : stops) {
				// Stays empty when the stop has no entry for the current language; the subtitle
				// then stays null, which leaves the guide line blank.
				CharSequence title = "";
				CharSequence subtitle = null;
				
				Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
				if(i18n!=null) {
					// Titles pass through the directional mark helper and then htmlLight, so
					// mixed-direction text renders in order.
					title = AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(i18n.title).toString());
					Tour tour = Datastore.tourFromStopId(stop.uid);
					if(tour!=null) {
						Tour.TourByLanguage tourI18n = Util.byLanguage(tour.i18n);
						if(tourI18n!=null) {
							subtitle = AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(tourI18n.title).toString());
						}
					}
				}

				// Setup result.
				View result = createResultNode();
				result.setTag(stop);
				
				// When the stop has no file, the thumbnail is hidden; the supplier then hands the
				// same null file to setFileAsynchronously.
				final File imageFile=Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
				FileImageView image = (FileImageView)result.findViewById(R.id.stop_thumb);
				image.setVisibility(imageFile==null?View.GONE:View.VISIBLE);
				image.setFileAsynchronously(new Supplier<File>() {
					@Override
					public File get() {
						return imageFile;
					}
				});
				
				((TextView)result.findViewById(R.id.result_title)).setText(title);
				((TextView)result.findViewById(R.id.result_guide)).setText(subtitle);
				
				Tour tour = Datastore.tourFromStopId(stop.uid);
				if(tour!=null)
				{
					DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
					// A tour with no download set counts as fully downloaded.
					final boolean complete = downloadSet==null
							? true
							: downloadSet.isDownloadComplete();
					
					if(!complete) {
						((TextView)result.findViewById(R.id.result_guide)).setMaxLines(1);
						
						TourDownloadIndecatorWithLabel tdi=(TourDownloadIndecatorWithLabel)result.findViewById(R.id.download_indecator);
						tdi.setTour(tour, Datastore.get_language());
						tdi.setColor(TourData.tourColorByTour(tour));
						tdi.updateColor();
						
						// For incomplete tours the button gets its own listener, so a tap there
						// opens DownloadActivity for this stop and tour instead of StopActivity.
						result.findViewById(R.id.result_button).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(getContext(),DownloadActivity.class);
								intent.putExtra(DownloadActivity.EXTRA_STOPID, stop.uid);
								intent.putExtra(DownloadActivity.EXTRA_TOURID, String.valueOf(tour.uid));
								
								((Activity)getContext()).startActivityForResult(intent, DownloadActivity.GET_DOWNLOAD_REQUEST_CODE);
							}
						});
					}
					// The indicator is visible only while the tour's download is incomplete.
					result.findViewById(R.id.download_indecator).setVisibility(complete ? View.GONE : View.VISIBLE);
				}
				
				// This tag is what getSpinnerItemContentDescription checks to tell a real result
				// from the blank page.
				result.findViewById(R.id.result_button).setTag(stop);
			}

			// Switch to results view.
			ViewAnimator animator = (ViewAnimator)findViewById(R.id.result_animator);
			animator.setDisplayedChild(1);
		} else {
			// With no match, one blank page replaces the results, so the spinner keeps exactly one
			// item.
			View result = createResultNode();

			// Switch back to the prompt view.
			ViewAnimator animator = (ViewAnimator)findViewById(R.id.result_animator);
			animator.setDisplayedChild(0);
			TextView result_keypad_text=(TextView)(findViewById(R.id.result_keypad_text));
			// Only a code that has reached the maximum length and still matches nothing asks the
			// user to try again; shorter codes keep the prompt. Example with a maximum of 3: "12"
			// shows the prompt, "123" shows try again.
			if(code.length()>=AMConfig.getKeypadMaxCodeLength()) {
				result_keypad_text.setText(S.KEYPAD_TEXT_TRY_AGAIN());
			} else {
				result_keypad_text.setText(S.KEYPAD_TEXT_PROMPT());
			}

			result.findViewById(R.id.result_button).setTag(null);
		}
		
		updatePagination();
		
		reloadResults();
		// Selecting page 0 lets the spinner callbacks refresh the dots and arrows for the new
		// result set.
		getResultsParent().selectIndex(0);
		logQueryEventToFlurry(code);
	}

	/**
	 * Dots exist only in parallel numbering mode. They are rebuilt only when their count differs
	 * from the page count, and none are added for a single page. Example: 3 pages and 0 dots gives
	 * 3 dots; a later single page removes all dots.
	 */
	private void updatePagination() {
		if(parallelNumbering) {
			post(new Runnable() {
				@Override
				public void run() {
					LinearLayout parent = (LinearLayout)findViewById(R.id.result_pager_center);
					
					if(parent.getChildCount() != results.size()) {
						parent.removeAllViews();
						
						if(results.size() > 1) {
							for(int i=0; i<results.size(); ++i) {
								CheckableImageView view = new CheckableImageView(getContext());
								view.setImageResource(R.drawable.pagination_dim);
								view.setScaleType(ImageView.ScaleType.CENTER);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								params.gravity = Gravity.CENTER_VERTICAL;
								view.setLayoutParams(params);
								view.setPadding((int)getResources().getDimension(R.dimen.pagination_padding),
										0,
										(int)getResources().getDimension(R.dimen.pagination_padding),
										0);
								parent.addView(view);
							}
						}
					}
				}
			});
		}
	}
	
	private void logQueryEventToFlurry(String query) {
		ImmutableMap<String, String> params = new ImmutableMap.Builder<String, String>()
				.put(Flurry.FLURRY_EVENT_KEYPAD_PARAM_QUERY, query)
				.build();

		// Logs every code update with the code as its only parameter; false marks the event as
		// untimed.
		FlurryAgent.logEvent(Flurry.FLURRY_EVENT_KEYPAD, params, false);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner) {
		return results.size();
	}

	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
		return results.get(index);
	}

	/**
	 * ENABLED and DISABLED choose different arrow drawables; GONE hides the arrow as INVISIBLE, so
	 * it still takes its space.
	 */
	enum ButtonState {
		GONE, ENABLED, DISABLED
	}
	
	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, final int index, View view) {
		// Posted, like updatePagination's rebuild, so it runs on the UI queue after work already
		// queued there, such as that rebuild. Dots exist only when there is more than one page.
		post(new Runnable() {
			@Override
			public void run() {
				LinearLayout parent = (LinearLayout)findViewById(R.id.result_pager_center);
				
				if(results.size() > 1) {
					CheckableImageView view = (CheckableImageView)parent.getChildAt(index);
					view.setImageResource(R.drawable.pagination_dim);
				}
			}
		});
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, final int index, View view) {
		// The arrows are updated even for a single page, which hides both of them.
		post(new Runnable() {
			@Override
			public void run() {
				if(results.size() > 1) {
					LinearLayout parent = (LinearLayout)findViewById(R.id.result_pager_center);
					CheckableImageView view = (CheckableImageView)parent.getChildAt(index);
					view.setImageResource(R.drawable.pagination_current);
				}
				
		        // Set up left and right buttons
		        updateButtonsForIndex(index);
			}
		});
	}

	/**
	 * Returns early when the dot row is absent. With several pages, the left arrow is disabled on
	 * the first page and the right arrow on the last dot. Example: 3 pages at index 2 gives left
	 * ENABLED and right DISABLED.
	 */
	private void updateButtonsForIndex(final int index) {
        LinearLayout parent = (LinearLayout)findViewById(R.id.result_pager_center);
        if(parent!=null) {
	        ButtonState leftState = null;
	        ButtonState rightState = null;
	        
	        if(results.size() > 1) {
	        	leftState = index == 0 ? ButtonState.DISABLED : ButtonState.ENABLED;
	        	rightState = index == (parent.getChildCount() - 1) ? ButtonState.DISABLED : ButtonState.ENABLED;
	        } else {
	        	leftState = ButtonState.GONE;
	        	rightState = ButtonState.GONE;
	        }
	        updateLeftButton(leftState);
	        updateRightButton(rightState);
        }
	}

    private void updateRightButton(ButtonState state)
    {
    	int id = R.id.buttons_right;
        // Any state other than ENABLED, GONE included, uses the "_on" drawable.
        Drawable drawable = getResources().getDrawable(state == ButtonState.ENABLED ?
                R.drawable.keypad_arrow_right : R.drawable.keypad_arrow_right_on);
        updateButton(id, drawable, state != ButtonState.GONE);
    }
    
    private void updateLeftButton(ButtonState state)
    {
    	int id = R.id.buttons_left;
        Drawable drawable = getResources().getDrawable(state == ButtonState.ENABLED ?
                R.drawable.keypad_arrow_left : R.drawable.keypad_arrow_left_on);
        updateButton(id, drawable, state != ButtonState.GONE);
    }
    
    /**
     * The same arrow id is looked up under both result_pager and result_parent, and each copy
     * found is updated alike. Disabled arrows stay clickable; onClick's clamping makes such a tap
     * reselect the current page.
     */
    private void updateButton(int id, Drawable drawable, boolean visible)
    {
    	RelativeLayout parent = (RelativeLayout)findViewById(R.id.result_pager);
    	if(parent != null) {
    		ImageButton button = (ImageButton)parent.findViewById(id);
    	
    		if(button != null) {
    			button.setImageDrawable(drawable);
    			button.setOnClickListener(this);
    			button.setVisibility(visible?VISIBLE:INVISIBLE);
    		}
    	}

    	LinearLayout resultParent = (LinearLayout)findViewById(R.id.result_parent);
    	if(resultParent != null) {
    		ImageButton button = (ImageButton)resultParent.findViewById(id);
    	
    		if(button != null) {
    			button.setImageDrawable(drawable);
    			button.setOnClickListener(this);
    			button.setVisibility(visible?VISIBLE:INVISIBLE);
    		}
    	}
    }

	@Override
	public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
		TextView codeView = (TextView)findViewById(R.id.code);
		CharSequence code = codeView.getText();
		View result = results.get(index);
		Object tag = result.findViewById(R.id.result_button).getTag();
		if (tag != null) {
			CharSequence title = ((TextView)result.findViewById(R.id.result_title)).getText();
			// A real result reads as the code and the stop title. Example: code "12" with title
			// "Entrance" gives "12. Entrance"; an empty title gives just "12".
			code = codeView.getText() + (title.length() > 0 ? ". " + title : "");
		} else if (code.length() >= AMConfig.getKeypadMaxCodeLength()) {
			code = code + ". " + S.KEYPAD_TEXT_TRY_AGAIN();
		}
		
		return code;
	}

	@Override
	public void onClick(View view) {
		InfiniteSpinner resultsParent = getResultsParent();
		
		int index = resultsParent.getSelectedIndex();
		// Left moves back one page, anything else moves forward one, clamped to the first and last
		// page of results.
		if(view.getId() == R.id.buttons_left)
			index = Math.max(index - 1, 0);
		else
			index = Math.min(index + 1, results.size() - 1);
		resultsParent.selectIndex(index);
	}

	/**
	 * Supplies the spinner's position label template, used for accessibility.
	 */
	@Override
	public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
		return S.LABEL_X_OF_Y();
	}
}
