/*
 * Shows one section of a tour stop as a scrolling page: titles, description, a media spinner of
 * images or a video still, transcript and credit panels, and an audio or video player bar. setStop
 * stores the stop and resets sectionIndex so that onStopSectionChanged(0) rebuilds everything. A
 * rebuild unloads the shared AudioController, fills the texts, rebuilds the pagination dots, and
 * then either loads the audio file or reads the video duration on a background task. The spinner
 * delegate methods map spinner items to section images; a blank item comes first when the first
 * image's time is above zero. Audio callbacks are posted to the UI thread, where updatePlayerUI
 * refreshes the controls and moves a timed slideshow to the slide for the playback position.
 */
package com.brisalio.acoustiguidemobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.Stop;
import com.brisalio.component.AudioController;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanScrollView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class StopSectionView extends TristanScrollView implements StopFooterView.ISectionListener,
	AudioController.AudioPlayerPositionListener, InfiniteSpinner.Delegate {

	/**
	 * Reads the current video's duration; cancelled when the section changes or the view is
	 * detached, and cleared to null when it finishes.
	 */
	private AsyncTask<Void, Void, Integer> getDurationBackgroundTask;

	public StopSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFadingEdgeLength(0);

		inflate(context, R.layout.stop_section, this);

		((InfiniteSpinner)findViewById(R.id.media_spinner)).setConfig(new InfiniteSpinner.Config() {

			@Override
			public boolean shouldRepeatItems(InfiniteSpinner spinner) {
				// Items do not wrap around, so the first item has no predecessor and the last has
				// no successor.
				return false;
			}

			@Override
			public boolean shouldScroll(InfiniteSpinner spinner) {
				// Swiping is allowed only with more than one item and no timed slideshow; in a
				// timed slideshow the playback position picks the item in updatePlayerUI.
				return getSpinnerItemCount(spinner) > 1 && !getSection().hasTimedSlideshow();
			}

			@Override
			public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int spinnerWidth, int index, View view) {
				// Each item is measured exactly as wide as the spinner, so one item fills the
				// visible area.
				return MeasureSpec.makeMeasureSpec(spinnerWidth, MeasureSpec.EXACTLY);
			}
		});

		findViewById(R.id.media_control_credit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the credits if they are currently gone and closes them otherwise;
				// showHideCredits also changes the control bar background.
				showHideCredits(findViewById(R.id.media_credits).getVisibility() == View.GONE);
			}
		});

		findViewById(R.id.media_control_transcript).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewUtils.viewop(StopSectionView.this, R.id.media_transcript).setVisible(findViewById(R.id.media_transcript).getVisibility() == View.GONE);
			}
		});

		findViewById(R.id.media_control_zoom).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom();
			}
		});

		if (!AMConfig.isImageZoomEnabled()) {
			// if image zoom is not enabled, the media credit should be seen in full, 
			// if we did not set this value, it would be ellipsized
			TextView credits = (TextView) findViewById(R.id.media_credits);
			credits.setMaxLines(Integer.MAX_VALUE);
			credits.setEllipsize(null);
		}

		// setup player controls
		View view = findViewById(R.id.player_playpause);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();

			}
		});

		SeekBar seekBar = (SeekBar) findViewById(R.id.player_seekbar);
		// Seek bar drags go straight to the shared AudioController, not through this view.
		seekBar.setOnSeekBarChangeListener(AudioController.get());

		// prevent spinner from triggering accessibility events
		ViewCompat.setImportantForAccessibility(findViewById(R.id.media_spinner), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	public StopSectionView(Context context) {
		this(context, null);
	}

	private CharSequence htmlRegular(CharSequence str) {
		// Null stays null; otherwise paragraph directional marks are added, the text is trimmed
		// and wrapped in the regular HTML style from AMConfig.
		return str == null ? null : AMConfig.htmlRegular(StringUtils.stringWithParagraphDirectionalMarks(str).toString().trim());
	}

	private CharSequence htmlLight(CharSequence str) {
		return str == null ? null : AMConfig.htmlLight(StringUtils.stringWithParagraphDirectionalMarks(str).toString().trim());
	}

	private Stop stop = null;

	/**
	 * Titles are cleared first so that a null stop, or one with no entry for the current language,
	 * does not keep the previous stop's titles.
	 */
	public synchronized void setStop(Stop stop) {

		this.stop = stop;

		ViewUtils.viewop(this, R.id.stop_title).setText("");
		ViewUtils.viewop(this, R.id.stop_subtitle).setText("");

		if (stop != null) {
			final int color = TourData.tourColorByStop(stop);

			ViewUtils.viewop(this, R.id.media_control_zoom).colorText(color);
			ViewUtils.viewop(this, R.id.media_control_credit).colorText(color);
			ViewUtils.viewop(this, R.id.media_control_transcript).colorText(color);
			ViewUtils.viewop(this, R.id.player_playpause).colorImage(color);
			// The ClipDrawable shows only the left part of the tour color, in proportion to the
			// level the SeekBar sets from its progress.
			ClipDrawable seekDrawable = new ClipDrawable(new ColorDrawable(color), Gravity.LEFT, ClipDrawable.HORIZONTAL);

			((SeekBar)findViewById(R.id.player_seekbar)).setProgressDrawable(seekDrawable);

			Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);

			if (i18n != null) {
				ViewUtils.viewop(this, R.id.stop_title).setText(htmlRegular(i18n.title));
				ViewUtils.viewop(this, R.id.stop_subtitle).setText(htmlRegular(i18n.subtitle));
			}
		}

		// force redraw
		sectionIndex = -1;

		// Because sectionIndex was just set to -1, the equality check in onStopSectionChanged
		// cannot skip, so section 0 is rebuilt even when it was already showing.
		onStopSectionChanged(0);
	}

	/**
	 * -1 means no section; getSection returns null for it.
	 */
	private int sectionIndex = -1;
	/**
	 * Spinner item index, which differs from the image index when a blank leading item exists.
	 */
	private int itemIndex = 0;

	@Override
	public synchronized void onStopSectionChanged(int sectionIndex) {

		// Repeated calls with the index already shown do nothing.
		if (this.sectionIndex != sectionIndex) {
			this.sectionIndex = sectionIndex;

			if (getDurationBackgroundTask != null) {
				// cancel(true) stops the old task from reaching onPostExecute, so the old
				// section's duration is not written into the new section's player.
				getDurationBackgroundTask.cancel(true);
				getDurationBackgroundTask = null;
			}

			// The previous section's audio is unloaded before this section's media is loaded.
			AudioController.get().unloadPlayer();

			ViewUtils.viewop(this, R.id.bottom_rule).setVisible(false);

			Stop.StopSectionByLanguage section = getSection();
			if (section != null) {

				// The section title replaces the stop title only when the feature is on and the
				// title is non-empty; otherwise the stop title shows, also after a titled section.
				if (AMConfig.isShowSectionTitleEnabled() && section.title != null && section.title.length() > 0) {
					ViewUtils.viewop(this, R.id.stop_title).setText(htmlRegular(section.title));
					ViewUtils.viewop(this, R.id.stop_subtitle).setText(htmlRegular(section.subtitle));
				} else {
					Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
					ViewUtils.viewop(this, R.id.stop_title).setText(htmlRegular(i18n.title));
					ViewUtils.viewop(this, R.id.stop_subtitle).setText(htmlRegular(i18n.subtitle));
				}

				ViewUtils.viewop(this, R.id.section_description).setText(htmlRegular(section.description));
				// The rule is shown only when the description has non-whitespace text.
				ViewUtils.viewop(this, R.id.bottom_rule).setVisible(section.description != null && section.description.trim().length() > 0);

				// section type 2 is a video
				String zoomLabel = section.type == 2 ? S.LABEL_FULLSCREEN() : S.LABEL_ZOOM();
				TextView zoom = (TextView)findViewById(R.id.media_control_zoom);
				zoom.setText(zoomLabel);
				zoom.setContentDescription(zoomLabel);

				String transcript = null;

				if (section.fields != null) {
					// Video sections take their transcript from text1; other types take it from
					// text2.
					transcript = section.type == 2 ? section.fields.text1 : section.fields.text2;
				}

				ViewUtils.viewop(this, R.id.media_transcript).setText(htmlLight(transcript), false);
				boolean hasTranscript = transcript != null && transcript.length() > 0;
				findViewById(R.id.media_control_transcript).setVisibility(hasTranscript ? View.VISIBLE : View.GONE);

				// Also closes an open transcript panel left over from the previous section.
				if (!hasTranscript) findViewById(R.id.media_transcript).setVisibility(View.GONE);

				((InfiniteSpinner)findViewById(R.id.media_spinner)).setDelegate(this);

				ViewGroup pager = (ViewGroup)findViewById(R.id.media_control_pagination);
				// Dots are rebuilt from scratch on each section change.
				pager.removeAllViews();

				if (section.type != 2) {

					int zoomableImages = 0;
					int creditableImages = 0;

					for (Stop.StopSectionByLanguage_Images image : section.images) {
						// An image counts as zoomable when its thumbnail_id is nonzero, and as
						// creditable when its description is non-empty.
						zoomableImages += image.thumbnail_id == 0 ? 0 : 1;
						creditableImages += TextUtils.isEmpty(image.description) ? 0 : 1;
					}

					ViewUtils.viewop(this, R.id.media_control_zoom).setVisible((zoomableImages > 0 || creditableImages > 0) && AMConfig.isImageZoomEnabled());
					ViewUtils.viewop(this, R.id.media_control_credit).setVisible(creditableImages > 0);
					// Records the same condition without the config flag; zoom() checks the flag
					// again.
					enableZoom = zoomableImages > 0 || creditableImages > 0;

					if (section.images.size() > 1) {
						// create a pagination dot for each image in this section
						int paginationPadding = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
						for (int i = 0; i < section.images.size(); ++i) {
							CheckableImageView dotView = new CheckableImageView(getContext());
							dotView.setImageResource(R.drawable.selector_stop_pagination);
							// The first dot has no left padding, so the spacing sits only between
							// dots.
							dotView.setPadding(i == 0 ? 0 : paginationPadding, 0, 0, 0);
							pager.addView(dotView);
						}

					}

				} else {
					ViewUtils.viewop(this, R.id.media_control_zoom).setVisible(true); // view fullscreen
					// A video's credit comes from the description of the section's first image.
					ViewUtils.viewop(this, R.id.media_control_credit).setVisible(!TextUtils.isEmpty(getImageCredit(0)));
					ViewUtils.viewop(this, R.id.media_control_pagination).setVisible(false); // NO pagination dots for video
				}

				// The player bar stays hidden unless the media below loads.
				ViewUtils.viewop(this, R.id.player_controls).setVisible(false);
				ViewUtils.viewop(this, R.id.player_playpause).setVisible(false);

				if (section.type == 1) {
					// audio
					File file = Datastore.getFile(section.media);
					// If loadPlayer fails, the audio controls stay hidden.
					if (AudioController.get().loadPlayer(file)) {
						ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
						ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);
					}
				} else if (section.type == 2) {
					// Stays hidden until the background task reports the duration.
					ViewUtils.viewop(this, R.id.player_time_remaining).setVisible(false);
					FileVersion file = Datastore.get_file(section.media);
					if (file != null) {

						ViewUtils.viewop(this, R.id.player_controls).setVisible(true);
						ViewUtils.viewop(this, R.id.player_playpause).setVisible(true);

						File videoFile = Platform.getFile(file.get_path());
						// A local copy of the video is used if present; otherwise the stream
						// address comes from Hosts.
						final String finalUrl = videoFile != null && videoFile.exists() ? videoFile.getAbsolutePath() : Hosts.address_for_video_stream(file);

						final StopSectionView sectionView = this;
						// The duration is read off the UI thread because setDataSource can block,
						// above all for a streamed URL.
						getDurationBackgroundTask = new AsyncTask<Void, Void, Integer> () {
							@Override
							protected Integer doInBackground(Void... params) {
								int videoDuration = 0;
								try {
									videoDuration = getVideoDuration(finalUrl);

								} catch (Exception e) {
									// duration stays 0 if the metadata cannot be read
								}
								return videoDuration;
							}

							@Override
							protected void onPostExecute(Integer result) {

								// Runs on the UI thread. The result is 0 when reading threw and -1
								// when the duration key is missing; timeString turns either into
								// "0:00".
								ViewUtils.viewop(sectionView, R.id.player_time_remaining).setVisible(true);
								ViewUtils.viewop(sectionView, R.id.player_time_remaining).setText(timeString(result));

								getDurationBackgroundTask = null;

								super.onPostExecute(result);
							}
						}.execute();
					}
				}

				// Dots show only for more than one image and never in a timed slideshow; video
				// sections have no dots and so hide the bar.
				pager.setVisibility(pager.getChildCount() > 1 && !(getSection().hasTimedSlideshow()) ? View.VISIBLE : View.GONE);
			}

			// reset scroll position
			scrollTo(0, 0);

			// Makes onMeasure run again, so the spinner height follows the new section's first
			// image.
			requestLayout();
		}
	}

	@SuppressLint("NewApi")
	private int getVideoDuration(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// From this API level on, the overload with a header map is used, which accepts
				// network URLs.
				retriever.setDataSource(url, new HashMap<String,String>());
			} else{
				retriever.setDataSource(url);
			}
			String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			//Get time in millisecond
			return time != null ? Integer.parseInt(time) : -1;
		} finally {
			// Released whether reading succeeds or fails; release, unlike close, is there on
			// every API level.
			retriever.release();
		}
	}

	/**
	 * Stores the spinner item index and shows the credit of the mapped image; the blank leading
	 * item maps to -1, which gives no credit.
	 */
	protected synchronized void updateImageIndex(int itemIndex) {

		this.itemIndex = itemIndex;

		ViewUtils.viewop(this, R.id.media_credits).setText(getImageCredit(itemIndexToImageIndex(itemIndex)), false);
	}

	protected void showHideCredits(boolean state) {
		ViewUtils.viewop(this, R.id.media_credits).setVisible(state);
		// While the credits are open the control bar gets a background; resource 0 removes it.
		findViewById(R.id.media_controls).setBackgroundResource(state ? R.color.stop_media_credit_background : 0);
	};

	private boolean enableZoom = false;

	/**
	 * Video sections open the video player whatever the config says; image sections zoom only when
	 * zoom is enabled and the section has a zoomable or creditable image. The image index passed
	 * on has already been adjusted for a blank leading item.
	 */
	protected void zoom() {
		Stop.StopSectionByLanguage section = getSection();
		if (section != null && section.type == 2) {
			// video
			StopActivity.startVideo(getContext(), section);

		} else if (section != null && AMConfig.isImageZoomEnabled() && enableZoom) {
			// zoom for image
			StopActivity.startZooming(getContext(), stop, sectionIndex, itemIndexToImageIndex(itemIndex));
		}
	}

	/**
	 * Returns null when there is no stop, no entry for the current language, or sectionIndex is
	 * out of range, including -1.
	 */
	protected synchronized Stop.StopSectionByLanguage getSection() {
		Stop.StopSectionByLanguage section = null;
		if (stop != null) {

			Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
			if (i18n != null) {
				if (sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
					section = i18n.sections.get(sectionIndex);
				}
			}
		}
		return section;
	}

	protected CharSequence getImageCredit(int imageIndex) {
		Stop.StopSectionByLanguage section = getSection();
		CharSequence str = null;
		// Out-of-range indices, including -1 from the blank item, give null.
		if (section != null && imageIndex >= 0 && imageIndex < section.images.size()) {
			str = htmlLight(section.images.get(imageIndex).description);
		}
		return str;
	}

	// InfiniteSpinner.Delegate methods

	@Override
	public int getSpinnerItemCount(InfiniteSpinner spinner) {

		// be sure we have a section
		Stop.StopSectionByLanguage section = getSection();
		// Example: three images where the first has time 5 give four items: a blank one, then the
		// three images.
		if (section != null) {
			// A video section always shows exactly one spinner item. A slideshow whose first slide
			// starts after 0 s has a blank item before its images.
			return section.type == 2 ? 1 : section.images.size() + (imageIndexToItemIndex(0) > 0 ? 1 : 0);
		}

		return 0;
	}

	/**
	 * Builds a fresh view for each item. A video item shows its secondary_media still, or a
	 * fixed-height placeholder when there is none; blank or missing images give an empty View.
	 */
	@Override
	public View getSpinnerItemView(InfiniteSpinner spinner, int itemIndex) {
		// be sure we have a section
		Stop.StopSectionByLanguage section = getSection();
		if (section == null) {
			return new View(getContext());
		}

		long imageIndex;

		if (section.type == 2) {
			if (section.secondary_media == 0) {
				return new PlaceholderView(getContext());
			}
			imageIndex = section.secondary_media;

		} else {
			imageIndex = itemIndexToImageIndex(itemIndex);
		}

		if (imageIndex == -1) {
			return new View(getContext());
		}

		// For a video section, getImageFile ignores the index and reads secondary_media itself.
		File file = getImageFile((int) imageIndex);
		if (file == null) {
			return new View(getContext());
		}

		ImageView imageView = new ImageView(getContext());
		// If decodeFile cannot decode the file it returns null, and the ImageView shows nothing.
		imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				zoom();
			}
		});

		return imageView;
	}

	private void setPageSelected(int index, boolean selected) {
		ViewGroup pager = (ViewGroup)findViewById(R.id.media_control_pagination);
		// Indices beyond the last dot are ignored.
		if (pager.getChildCount() > index) {
			pager.getChildAt(index).setSelected(selected);
		}
	}

	@Override
	public void onSpinnerItemDeselected(InfiniteSpinner spinner, int itemIndex, View view) {
		setPageSelected(itemIndex, false);
	}

	@Override
	public void onSpinnerItemSelected(InfiniteSpinner spinner, int itemIndex, View view) {
		// The credit text is updated before the dot, so both match the newly selected item.
		updateImageIndex(itemIndex);
		setPageSelected(itemIndex, true);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Measure specs of 0 carry no size, so the height is left unchanged.
		if (widthMeasureSpec != 0 && heightMeasureSpec != 0) {
			// For a video section this resolves to the secondary_media still.
			File file = getImageFile(0);

			if (file != null) {

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Reads only the image's width and height, without allocating the bitmap.
				opt.inJustDecodeBounds = true;

				BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

				int edgeWeight = getResources().getInteger(R.integer.stop_section_view_edge_weight);
				int middleWeight = getResources().getInteger(R.integer.stop_section_view_middle_weight);
				// The width is the middle share of three weighted columns; for example, with edge
				// weight 1, middle weight 4 and a 1080 px spec: 1080 * 4 / 6 = 720.
				int maxWidth = (MeasureSpec.getSize(widthMeasureSpec) * middleWeight) / (edgeWeight * 2 + middleWeight);
				// Half of the height inside the padding; for example, 1920 px with no padding
				// gives 960.
				int maxHeight = (int)((MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) * 0.5);

				Point size = TristanImageView.getStretchedSize(opt.outWidth, opt.outHeight, maxWidth, maxHeight, 1.0f, true);

				// get layout params for the inline media
				ViewGroup.LayoutParams lp = findViewById(R.id.media_spinner).getLayoutParams();

				// height of inline media container is determined by the image's size
				lp.height = size.y;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// reserves a fixed height for a video section that has no still image
	private class PlaceholderView extends View {

		public PlaceholderView(Context context) {
			super(context);
		}

		/**
		 * Always measures zero width and the placeholder dimension as height, whatever specs it is
		 * given.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(0, getResources().getDimensionPixelSize(R.dimen.stop_section_placeholder_height));
		}
	}

	/**
	 * Returns null when there is no section, the index is out of range, or a video has no
	 * secondary_media; otherwise Datastore resolves the blob id.
	 */
	private File getImageFile(int imageIndex) {
		// be sure we have a section
		Stop.StopSectionByLanguage section = getSection();
		if (section == null) {
			return null;
		}

		long blobId = 0;
		if (section.type == 2) {
			if (section.secondary_media == 0) {
				return null;
			}
			blobId = section.secondary_media;

		} else {
			if (imageIndex < 0 || imageIndex >= section.images.size()) {
				return null;
			}
			blobId = section.images.get(imageIndex).image_id;
		}
		return Datastore.getFile(blobId);
	}

	// audio

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering on attach and removing on detach keeps the shared controller from calling a
		// view that is off screen.
		AudioController.get().addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AudioController.get().removeListener(this);

		if (getDurationBackgroundTask != null) {
			// Stops a pending duration read so it does not update a detached view.
			getDurationBackgroundTask.cancel(true);
		}

		getDurationBackgroundTask = null;
	}

	/**
	 * In a video section the button opens the video player; otherwise it toggles the shared audio
	 * player. The content description is set at once, and updatePlayerUI sets it again from the
	 * player's state.
	 */
	private void playPause() {
		// if a movie link set, start the movie
		if (stop != null) {
			Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
			if (i18n != null) {
				if (sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
					Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);
					if (section.type == 2) {// video
						StopActivity.startVideo(getContext(), section);
						return;
					}
				}
			}
		}

		AudioController audio = AudioController.get();
		if (audio.isPlaying()) {
			audio.pause();
			findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PLAY));
		} else {
			audio.startPlayer();
			findViewById(R.id.player_playpause).setContentDescription(getResources().getString(R.string.LABEL_PAUSE));
		}
	}

	@Override
	public void onAudioEvent(AudioController.Event event) {
		// Only triggers a refresh; the event itself is not examined.
		postUpdatePlayerUIFromAudio();
	}

	@Override
	public void onAudioPositionUpdate(int position, int duration) {
		// The passed position and duration are ignored; the posted refresh reads them again from
		// the controller.
		postUpdatePlayerUIFromAudio();
	}

	protected void postUpdatePlayerUIFromAudio() {
		
		// The refresh is queued on the view's UI thread and reads the latest player state when it
		// runs.
		post(new Runnable() {
			@Override
			public void run() {
				// read the latest state
				final AudioController audio = AudioController.get();
				updatePlayerUI(audio.isPlaying(), audio.getCurrentPosition(), audio.getDuration());
			}
		});
	}

	/**
	 * Example: with duration 185000 and position 65000, elapsed is "1:05", remaining "-2:00" and
	 * progress 65000 * 100 / 185000 = 35.
	 */
	protected void updatePlayerUI(boolean playing, int position, int duration) {
		// update play/pause button
		CheckableImageView playpause = (CheckableImageView) findViewById(R.id.player_playpause);
		playpause.setChecked(playing);
		playpause.setContentDescription(getResources().getString(playing ? R.string.LABEL_PAUSE : R.string.LABEL_PLAY));

		// update time elapsed text
		ViewUtils.viewop(this, R.id.player_time_elapsed).setText(timeString(position));

		// update time remaining text. the full duration is shown if we haven't started playing yet.
		ViewUtils.viewop(this, R.id.player_time_remaining).setText(position == 0 ? timeString(duration) : "-" + timeString(duration - position));

		// update progress slider
		((SeekBar) findViewById(R.id.player_seekbar)).setProgress(duration > 0 ? (position * 100 / duration) : 0);

		// update any timed slideshow images and text
		Stop.StopSectionByLanguage section = getSection();
		if (section != null && section.hasTimedSlideshow()) {

			// this computes which slide to show. finds the slide with the matching time stamp for at the current playback position,
			// potentially using the previous slide if there is no match.  
			int newTimeIndex = -1;
			Stop.StopSectionByLanguage_Images bestImageFit = null;
			// The position is in milliseconds and image times are compared in whole seconds.
			int timeSeconds = position / 1000;

			for (int i = 0; i < section.images.size(); ++i) {
				Stop.StopSectionByLanguage_Images image = section.images.get(i);
				if (image.getTime() <= timeSeconds) {
					// Keeps the image with the latest time not past the position; on equal times
					// the earlier image wins. With times 0, 10 and 30 at position 15500, image 1
					// is chosen.
					if (bestImageFit == null || bestImageFit.getTime() < image.getTime()) {
						bestImageFit = image;
						newTimeIndex = i;
					}
				}
			}

			// If no image has started yet, newTimeIndex stays -1, which maps to item 0: the blank
			// item when the first time is above zero.
			if (imageIndexToItemIndex(newTimeIndex) != itemIndex) {
				// change the image view and text to correspond to this time 
				InfiniteSpinner spinner = (InfiniteSpinner) findViewById(R.id.media_spinner);
				spinner.selectIndex(imageIndexToItemIndex(newTimeIndex));
			}
		}
	}

	/**
	 * Example: 185000 ms is 185 s, giving "3:05". Minutes do not roll into hours, so 3725000 gives
	 * "62:05"; Locale.US keeps the digits ASCII.
	 */
	public static String timeString(int ms) {
		int timeSeconds = ms / 1000;
		int seconds = timeSeconds % 60;
		int minutes = timeSeconds / 60;

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	// methods to dereference images, compensating for the null image.

	private int itemIndexToImageIndex(int itemIndex) {
		// When the first image's time is above zero, item 0 is the blank slot: item 0 maps to -1
		// and item 2 to image 1. No section or no images makes this throw, and -1 is returned.
		try {
			return getSection().images.get(0).getTime() > 0 ? itemIndex - 1 : itemIndex;
		} catch (Exception e) {
			return -1;
		}
	}

	private int imageIndexToItemIndex(int imageIndex) {
		try {
			// The reverse mapping: with a blank leading item, image 1 becomes item 2 and -1
			// becomes item 0.
			return getSection().images.get(0).getTime() > 0 ? imageIndex + 1 : imageIndex;
		} catch (Exception e) {
			return -1;
		}
	}
}
