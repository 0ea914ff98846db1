/*
 * Shows a download button for one tour in one language and mirrors the matching download set held
 * by the app's tour downloader. setTour stores the tour uid and language and refreshes the views
 * at once; afterwards the view hears from the downloader only while attached to a window. Tapping
 * the button opens a confirmation dialog giving the download size. When that dialog is dismissed
 * with its first button, the set's downloads are queued. While a download runs, the view shows a
 * progress bar and the remaining size and stops taking clicks.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.StringUtils;
import com.brisalio.widget.TristanTextView;

public class TourDownloadButton extends FrameLayout implements TourDownloader.Listener, DialogListener {
  /**
   * These stay 0 and null until setTour runs; the constructors that take no tour leave them so,
   * and lookups then use those values.
   */
  private long tourId;
  private String language;

  public TourDownloadButton( Context context, AttributeSet attrs, int defStyle ) {
    super( context, attrs, defStyle );
    initLayout();
  }

  public TourDownloadButton( Context context, AttributeSet attrs ) {
    super( context, attrs );
    initLayout();
  }

  public TourDownloadButton( Context context ) {
    super( context );
    initLayout();
  }

  public TourDownloadButton( Context context, Tour tour, String language ) {
    super( context );
    initLayout();
    this.setTour( tour, language );

    // updateAssets reads tourId, so it must follow setTour.
    updateAssets();
  }

  private void updateAssets(){
    int color = TourData.tourColorByTour( Datastore.getTour( this.tourId ) );
    // A ClipDrawable drawn from the left shows only the share of the tour color that matches the
    // bar's level, so the colored fill grows with progress.
    ClipDrawable clipDrawable = new ClipDrawable( new ColorDrawable( color ), Gravity.LEFT, ClipDrawable.HORIZONTAL );
    SeekBar progressBar = ( SeekBar ) findViewById( R.id.download_progress_bar );
    progressBar.setProgressDrawable( clipDrawable );

  }

  private void initLayout() {
    LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    View view = inflater.inflate( R.layout.layout_tour_download_button, this );

    view.findViewById( R.id.download_button ).setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View v ) {
        DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet( tourId, language );

        // With no download set for this tour and language, the click does nothing.
        if( downloadSet != null )
        {
          // This view is the dialog's listener; Yes is passed before No, and dialogWasDismissed
          // treats selected button 0 as the confirmation.
          AGMMessageDialog dialog = new AGMMessageDialog( TourDownloadButton.this, TourDownloadButton.this.getContext().toString(),
            S.DIALOG_TITLE_DOWNLOAD(), StringUtils.getFormattedString( getContext(), R.string.DOWNLOAD_CONFIRM, sizeString( downloadSet.getDownloadSize() ).toString() ),
            S.YES(), S.NO() );
          dialog.show();
        }
      }
    } );
  }

  public void setTour( Tour tour, String language ) {
    tourId = tour.uid;
    // checkNotNull throws NullPointerException for a null language after tourId is already set and
    // before any refresh.
    this.language = Preconditions.checkNotNull( language );
    onTourSet( tour );
  }

  public String getLanguage(){ return this.language; }

  private void onTourSet( Tour tour ) {
    // Refreshes the views at once from the downloader's current state, without waiting for a
    // listener call.
    onTourDownloadStateUpdated( AutourApp.getTourDownloader() );
  }

  @Override
  protected void onDetachedFromWindow() {
    // Registration is tied to attach and detach, so only an attached button receives updates.
    AutourApp.getTourDownloader().removeListener( this );
    super.onDetachedFromWindow();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    AutourApp.getTourDownloader().addListener( this );
  }

  private enum KString {
    YES, NO, MB, KB, DOWNLOAD
  }

  private String localizedString( KString str ) {
    // A null language, as before setTour, also takes the English table, as does a code with no
    // entry such as "pt".
    ImmutableMap<KString, String> table = language == null ? null : i18n.get( language );
    // Fall back to English if the language isn't found.
    if(table == null) {
      table = i18n.get( "en" );
    }
    return table.get( str );
  }

  private String sizeString( long bytes ) {
    float kb = bytes / 1024f;
    // Sizes above 1024 KB round to whole MB, others to whole KB: 5,242,880 bytes is 5120 KB and
    // gives 5 plus the MB label, while 1,048,576 bytes is exactly 1024 KB and gives 1024 plus the
    // KB label.
    if( kb > 1024f ) {
      return Math.round( kb / 1024f ) + localizedString( KString.MB );
    } else {
      return Math.round( kb ) + localizedString( KString.KB );
    }
  }

  @Override
  public void onTourDownloadStateUpdated( TourDownloader tourDownloader ) {
    DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet( tourId, language );
    // Only an existing unfinished set changes the views; a missing or complete set leaves them as
    // they were.
    if( downloadSet != null && !downloadSet.isDownloadComplete() ) {

      boolean isDownloading = false;

      // Progress 0 is taken as not started and shows the full size; otherwise the text shows what
      // is left, so size 10,485,760 with progress 4,194,304 leaves 6,291,456 bytes, which is 6144
      // KB, shown as 6 MB.
      if ( downloadSet.getDownloadProgress() == 0 ) {
        isDownloading = false;
        ( ( TristanTextView ) findViewById( R.id.download_size ) ).setText( sizeString( downloadSet.getDownloadSize() ) );
      } else {
        isDownloading = true;
        SeekBar progressBar = ( SeekBar ) findViewById( R.id.download_progress_bar );

        progressBar.setIndeterminate( false );
        progressBar.setMax( downloadSet.getDownloadSize() );
        progressBar.setProgress( downloadSet.getDownloadProgress() );
        ( ( TristanTextView ) findViewById( R.id.download_size ) ).setText( sizeString( downloadSet.getDownloadSize() - downloadSet.getDownloadProgress() ));
      }

      // While downloading, the progress bar replaces the icon, the background turns to the
      // disabled one and the button stops taking clicks; before that the reverse holds.
      findViewById( R.id.download_progress_bar ).setVisibility( isDownloading ? VISIBLE : GONE );
      findViewById( R.id.icon ).setVisibility( isDownloading ? GONE : VISIBLE );
      findViewById( R.id.background ).setBackgroundResource( isDownloading ? R.drawable.btn_grey_disabled : R.drawable.btn_grey );

      findViewById( R.id.download_button ).setClickable( isDownloading? false : true );
      ( ( TristanTextView ) findViewById( R.id.text ) ).setText( isDownloading? S.DIALOG_TOUR_DOWNLOADING() : S.DIALOG_TOUR_DOWNLOAD() );
    }

  }

  /**
   * @param dialog the dialog that was dismissed
   */
  @Override
  public void dialogWasDismissed( IAutourDialog dialog ) {
    // Every dialog that reports here is assumed to be a message dialog, as the one built in the
    // click handler is.
    IAutourDialog.Message messageDialog = ( IAutourDialog.Message )dialog;
    if( messageDialog.getSelectedButton() == 0 ) {
      // The set of the language given to setTour, whose size the dialog showed.
      DownloadSet downloadSet = AutourApp.getTourDownloader().getDownloadSet( tourId, language );
      if( downloadSet != null ) {
        downloadSet.queueDownloads();
      }
      // The button becomes unclickable right after confirming, before the downloader reports any
      // progress.
      findViewById( R.id.download_button ).setClickable( false );
    }

    // Runs on every dismissal, whichever button was chosen.
    GrowingBackgroundDialog.destroy();
  }

  /**
   * Per-language tables for localizedString, keyed by language code; sizeString reads only the MB
   * and KB entries.
   */
  private static final ImmutableMap<String, ImmutableMap<KString,String>> i18n =
    ImmutableMap.of(
      "en", ImmutableMap.of(
          KString.YES, "Yes",
          KString.NO, "No",
          KString.MB, "MB",
          KString.KB, "KB",
        KString.DOWNLOAD, "This guide requires a %s download. Would you like to continue?"
      ),
      "fr", ImmutableMap.of(
          KString.YES, "Oui",
          KString.NO, "Non",
          KString.MB, "Mo",
          KString.KB, "Ko",
        KString.DOWNLOAD, "Ce guide n\ufffd\ufffdcessite un t\ufffd\ufffdl\ufffd\ufffdchargement de %s. D\ufffd\ufffdsirez-vous continuer?"
      ),
      "es", ImmutableMap.of(
          KString.YES, "S\ufffd\ufffd",
          KString.NO, "No",
          KString.MB, " Mb",
          KString.KB, " Kb",
        KString.DOWNLOAD, "Esta gu\ufffd\ufffda requiere una descarga de %s. \ufffd\ufffdDesea continuar?"
      ),
      "de", ImmutableMap.of(
          KString.YES, "Ja",
          KString.NO, "Nein",
          KString.MB, "MB",
          KString.KB, "kB",
        KString.DOWNLOAD, "Diese F\ufffd\ufffdhrung erfordert einen %s-Download. M\ufffd\ufffdchten Sie fortfahren?"
      ),
      "it", ImmutableMap.of(
          KString.YES, "S\ufffd\ufffd",
          KString.NO, "No",
          KString.MB, "MB",
          KString.KB, "KB",
        KString.DOWNLOAD, "Questa guida richiede un download di %s. Desidera continuare?"
      )
    );
}
