/*
 * Download indicator built from a layout that adds a status label, whose text color follows the
 * indicator's color. After the base update, it looks up the download set again with the current
 * Datastore language and hides the whole view once that set is complete.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;

public class TourDownloadIndecatorWithLabel extends TourDownloadIndecator {

  public TourDownloadIndecatorWithLabel(Context context) {
    super(context);
  }

  public TourDownloadIndecatorWithLabel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public TourDownloadIndecatorWithLabel(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TourDownloadIndecatorWithLabel(Context context, Tour tour, String language) {
    super(context, tour, language);
  }

  @Override
  protected void initLayout() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The base constructors call this override, so this layout is in place before setTour
    // refreshes the views.
    inflater.inflate(R.layout.layout_tour_download_indecator_with_label, this);
  }

  @Override
  protected void updateColor() {
    super.updateColor();
    updateTextColor(R.id.status_label);
  }

  @Override
  public void onTourDownloadStateUpdated(TourDownloader tourDownloader) {
    super.onTourDownloadStateUpdated(tourDownloader);
    // This lookup uses the current Datastore language, not the language passed to setTour.
    DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet(tourId, Datastore.get_language());
    if (downloadSet != null) {
      if (downloadSet.isDownloadComplete()) {
        this.setVisibility(GONE);
      }
    }
  }

}
