/*
 * Shows a small icon and size label for a tour's download state in one language, and updates them
 * as the app's tour downloader reports changes. setTour stores the tour uid and language and
 * refreshes at once; the view then listens only while attached to a window. The card type in
 * effect at each update decides how a finished download looks: full screen swaps in an arrow icon,
 * and other types hide the whole indicator. Colors are applied either through setColor followed by
 * updateColor, or directly with setColorFilter.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.base.Preconditions;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.widget.TristanTextView;

public class TourDownloadIndecator extends FrameLayout implements TourDownloader.Listener {

  public enum Status {
    READY,
    DOWNLOAD_NEEDED;
  }

  /**
   * Protected so the labelled subclass can repeat the download set lookup.
   */
  protected long tourId;
  /**
   * Stored by setColor and applied only when updateColor runs.
   */
  private int color = Color.WHITE;
  private String language;
  /**
   * Stays full screen until setTourCardType changes it.
   */
  private AMConfig.TourCardTypes tourCardType=AMConfig.TourCardTypes.FULL_SCREEN;

  public TourDownloadIndecator(Context context) {
    super(context);
    initLayout();
  }

  public TourDownloadIndecator(Context context, AttributeSet attrs) {
    super(context, attrs);
    initLayout();
  }

  public TourDownloadIndecator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initLayout();
  }

  public TourDownloadIndecator(Context context, Tour tour, String language) {
    super(context);
    initLayout();
    this.setTour(tour, language);
  }

  /**
   * The constructors call this method, so a subclass can inflate a different layout before setTour
   * refreshes the views.
   */
  protected void initLayout() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.layout_tour_download_indecator, this);
  }

  public void setTour(Tour tour, String language) {
    tourId = tour.uid;
    // checkNotNull throws for a null language before any refresh.
    this.language = Preconditions.checkNotNull(language);
    onTourSet(tour);
  }

  public String getLanguage() {
    return this.language;
  }

  private void onTourSet(Tour tour) {
    onTourDownloadStateUpdated(AutourApp.getTourDownloader());
  }

  @Override
  protected void onDetachedFromWindow() {
    AutourApp.getTourDownloader().removeListener(this);
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AutourApp.getTourDownloader().addListener(this);
  }

  public void setColor(int color) {
    this.color = color;
  }

  private void updateImageTint(int imageViewId) {
    ImageView iv = (ImageView) findViewById(imageViewId);
    // MULTIPLY tints the icon; with the default white, the image's colors stay unchanged.
    iv.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }

  protected void updateTextColor(int textViewId) {
    TristanTextView tv = (TristanTextView) findViewById(textViewId);
    tv.setTextColor(color);
  }

  protected void updateColor() {
    updateImageTint(R.id.icon);
    updateTextColor(R.id.download_size);
  }

  private String sizeString(long bytes) {
    float kb = bytes / 1024f;
    if(kb > 1024f) {
      // Same rounding as the download button, whole MB above 1024 KB and whole KB otherwise, with
      // the unit labels taken from S.
      return Math.round(kb / 1024f) + S.MEGABYTES();
    } else {
      return Math.round(kb) + S.KILOBYTES();
    }
  }

  @Override
  public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
    // Reads the set from the downloader passed in, not from the app instance.
    DownloadSet downloadSet = tourDownloader.getDownloadSet(tourId, language);
    // A null or finished set means the tour is ready. Full screen shows the arrow, while other
    // card types hide the whole indicator. A set that needs its download again, as after the tour
    // was deleted, brings back the download icon and size, and the indicator those types hid.
    if (downloadSet == null || downloadSet.isDownloadComplete()) {

      if (tourCardType ==AMConfig.TourCardTypes.FULL_SCREEN) {
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.tour_card_arrow);

      } else {
        //隱藏掉他 因為這狀態有轉換成為已下載的行為
        this.setVisibility(GONE);
        ((ImageView) findViewById(R.id.icon)).setVisibility(GONE);
      }

      findViewById(R.id.download_size).setVisibility(GONE);
    } else {
      setIndicatorState(Status.DOWNLOAD_NEEDED);
      if (tourCardType != AMConfig.TourCardTypes.FULL_SCREEN)
        this.setVisibility(VISIBLE);
    }

    // The size text is refreshed whenever a set exists, even while it is hidden.
    if (downloadSet != null) {
      TristanTextView downloadSizeText = (TristanTextView) findViewById(R.id.download_size);
      downloadSizeText.setText(sizeString(downloadSet.getDownloadSize()));
    }
  }

  /**
   * Applies at once to the icon and size text and leaves the stored color unchanged, so a later
   * updateColor brings the stored color back.
   */
  public void setColorFilter(int colorFilter) {
    ((ImageView) findViewById(R.id.icon)).setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
    ((TristanTextView) findViewById(R.id.download_size)).setTextColor(colorFilter);
  }

  /**
   *   此method可以決定這狀態是否要隱藏
   * @param tourCardType the card type the indicator is shown on
   */
  public void setTourCardType( AMConfig.TourCardTypes tourCardType ) {
    // Only stores the type; the views change on the next state update or setIndicatorState call.
    this.tourCardType=tourCardType;
  }

  /**
   * READY mirrors the finished branch of onTourDownloadStateUpdated but never hides the indicator
   * itself; DOWNLOAD_NEEDED shows the download icon and the size text.
   */
  public void setIndicatorState( Status state ) {
    if( state == Status.READY ) {


      if (tourCardType ==AMConfig.TourCardTypes.FULL_SCREEN) {
        ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.tour_card_arrow);
      } else {
        //隱藏掉他 因為這狀態有轉換成為已下載的行為
        ((ImageView) findViewById(R.id.icon)).setVisibility(GONE);
      }

      findViewById(R.id.download_size).setVisibility(GONE);
    }
    if( state == Status.DOWNLOAD_NEEDED) {
      ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.download_icon_white);
      findViewById(R.id.icon).setVisibility(View.VISIBLE);
      findViewById(R.id.download_size).setVisibility(View.VISIBLE);
    }
  }
}
