/*
 * Builds the cover card for one tour, and sets its whole look once in the constructor from the
 * configured card type: full screen, poster with banner, or poster without banner. The constructor
 * inflates the layout and fills the title and subtitle from the tour's language entry. When the
 * tour has an unfinished download set for the current Datastore language, it places a
 * TourDownloadIndecator in the download container chosen for that type. It then sets the banner
 * color, padding, banner height and cover image by type. A click opens TourActivity when the
 * download is done or absent, and DownloadActivity otherwise.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.activity.DownloadActivity;
import com.brisalio.acoustiguidemobile.activity.HomeActivity;
import com.brisalio.acoustiguidemobile.activity.TourActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Tour;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.FileImageView;

/**
 * Nothing is kept in fields: the tour is captured by the click listener and stored as a view tag,
 * and everything else is read at construction time.
 */
public class TourCardCoverView extends FrameLayout {

  public TourCardCoverView( Context context, final Tour tour ) {
    super( context );

    // Inflate view.
    inflate( context, R.layout.tour_card_cover_view, this );

    // The card type is read from AMConfig only here, and the rest of the constructor branches on
    // it, so a configuration change affects only cards built afterwards.
    AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString( AMConfig.getTourCardType() );
    setClipToPadding( false );

    // i18n may be null, and each use below checks for it, leaving the title and subtitle empty in
    // that case.
    Tour.TourByLanguage i18n = Util.byLanguage( tour.i18n );
    // Tag the view with its tour.
    View tag = findViewById( R.id.tag );
    // The tour object itself is stored on the child view with id tag, where getTag can read it
    // back.
    tag.setTag( tour );

    // Set up text and banner views.
    View banner = findViewById( R.id.banner );
    TextView title = ( TextView ) findViewById( R.id.title );
    TextView subtitle = ( TextView ) findViewById( R.id.subtitle );

    // The shown text goes through stringWithDirectionalMark, while the content description keeps
    // the raw title.
    title.setText( i18n != null ? StringUtils.stringWithDirectionalMark( i18n.title ) : null );
    title.setContentDescription( i18n != null ? i18n.title : null );
    subtitle.setText( i18n != null ? StringUtils.stringWithDirectionalMark( i18n.subtitle ) : null );
    subtitle.setContentDescription( i18n != null ? i18n.subtitle : null );
    ViewGroup downloadContainer=null;

    switch ( tourCardType )
    {
      case FULL_SCREEN:
        downloadContainer = ( ViewGroup ) findViewById( R.id.fullscreen_download_container );
        // Only the full-screen container is made visible here unconditionally; the poster
        // containers stay as the layout sets them unless a download indicator is added below.
        downloadContainer.setVisibility( VISIBLE );
        break;

      case POSTER_WITH_BANNER:
        downloadContainer = ( ViewGroup ) findViewById( R.id.poster_banner_download_container );
        break;

      case POSTER_WITHOUT_BANNER:
        downloadContainer = ( ViewGroup ) findViewById( R.id.poster_nobanner_download_container );
        break;
    }

    // The set is looked up by tour uid and the current Datastore language, and an indicator is
    // built only when a set exists and is not yet complete.
    DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet( tour.uid, Datastore.get_language() );

    if( ds != null && !ds.isDownloadComplete() )
    {
      // The indicator's constructor runs setTour, which already refreshes its views, before
      // setTourCardType is called, so that first refresh uses the indicator's default card type.
      TourDownloadIndecator downloadIndecator = new TourDownloadIndecator( context, tour, Datastore.get_language() );
      downloadIndecator.setTourCardType( tourCardType );
      AutourApp.getTourDownloader().addListener( downloadIndecator );

      ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

      // Uses the container that the switch above picked for this card type.
      downloadContainer.addView( downloadIndecator, layoutParams );
      downloadContainer.setVisibility( VISIBLE );
      downloadContainer.postInvalidate();

      // The chevron is hidden while the download is pending.
      findViewById( R.id.chevron ).setVisibility( GONE );

      if( tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER )
      {
        // Gray is stored as the indicator's color and is also applied at once as a multiply filter
        // on its icon and size text.
        downloadIndecator.setColor( Color.GRAY );
        downloadIndecator.setColorFilter( Color.GRAY );
      }
    }


    // When there is no subtitle, both the subtitle and its padding view are removed from the
    // layout.
    if ( i18n == null || i18n.subtitle == null || i18n.subtitle.isEmpty() ) {
      findViewById( R.id.subtitle_padding_view ).setVisibility( GONE );
      subtitle.setVisibility( GONE );
    }

    // Set banner color.
    if ( tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER ) {
      banner.setVisibility( GONE );
    }
    else {
      // Keeps the tour color's RGB and sets alpha by type: 0xF2 for full screen, 0xFF for poster
      // with banner, so 0xFF3366CC becomes 0x3366CC and then 0xF23366CC in full screen.
      int color = TourData.tourColorByTour( tour ) & 0xFFFFFF;
      color |= tourCardType == AMConfig.TourCardTypes.FULL_SCREEN ? 0xF2000000 : 0xFF000000;
      banner.setBackgroundColor( color );
    }

      /* Set tour padding */
    int topMargin = 0;
    int bottomMargin = 0;
    int padding = 0;

    switch ( tourCardType ) {
      case FULL_SCREEN:
        // Full screen gets no inset; the poster types read top, bottom and one shared left/right
        // value from dimension resources.
        padding = topMargin = bottomMargin = 0;
        break;

      case POSTER_WITH_BANNER:
        topMargin = ( int ) getResources().getDimension( R.dimen.tour_card_poster_with_banner_up_margin );
        bottomMargin = ( int ) getResources().getDimension( R.dimen.tour_card_poster_with_banner_buttom_margin );
        padding = ( int ) getResources().getDimension( R.dimen.tour_card_poster_with_banner_right_left_margin );
        break;

      case POSTER_WITHOUT_BANNER:
        topMargin = ( int ) getResources().getDimension( R.dimen.tour_card_poster_without_banner_up_margin );
        bottomMargin = ( int ) getResources().getDimension( R.dimen.tour_card_poster_without_banner_buttom_margin );
        padding = ( int ) getResources().getDimension( R.dimen.tour_card_poster_without_banner_right_left_margin );
        break;
    }

    final View paddingWrapper = findViewById( R.id.paddingWrapper );
    paddingWrapper.setPadding( padding, topMargin, padding, bottomMargin );

    // default layout set
    int layout = RelativeLayout.CENTER_IN_PARENT;
    // The banner is centered by default and pinned to the bottom only for poster with banner.
    if ( tourCardType == AMConfig.TourCardTypes.POSTER_WITH_BANNER ) {
      layout = RelativeLayout.ALIGN_PARENT_BOTTOM;
    }

    int bannerHeightId = R.dimen.cover_flow_banner_height;

    if ( tourCardType == AMConfig.TourCardTypes.POSTER_WITH_BANNER ) {
      // The context is cast to HomeActivity only for poster with banner, so that card type must be
      // built inside a HomeActivity; MEDIUM and LARGE fonts pick taller banners, and any other
      // size keeps the default.
      AMConfig.FontSizes fontSize = ( ( HomeActivity ) context ).getFontSize();
      if ( fontSize == AMConfig.FontSizes.MEDIUM ) {
        bannerHeightId = R.dimen.cover_flow_banner_height_medium_font;
      } else if ( fontSize == AMConfig.FontSizes.LARGE ) {
        bannerHeightId = R.dimen.cover_flow_banner_height_large_font;
      }
    }
    RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ( int ) getResources().getDimension( bannerHeightId ) );
    bannerParams.addRule( layout );
    banner.setLayoutParams( bannerParams );

    // In full screen the subtitle container drops its weight and wraps its content, and the text
    // container loses its padding.
    if ( tourCardType == AMConfig.TourCardTypes.FULL_SCREEN ) {
      final LinearLayout subtitleContainer = ( LinearLayout ) findViewById( R.id.subtitle_container );
      LinearLayout.LayoutParams subtitleParams = ( LinearLayout.LayoutParams ) subtitleContainer.getLayoutParams();
      subtitleParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      subtitleParams.weight =0.0f;
      findViewById(R.id.text_container).setPadding( 0, 0, 0, 0 );
    }

    // On tablets in full screen, the left and right padding views get zero width and equal weight
    // 1, so they split the free space evenly.
    if ( tourCardType == AMConfig.TourCardTypes.FULL_SCREEN && Platform.isTabletDevice( context ) ) {
      findViewById( R.id.left_padding_view ).setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f ) );
      findViewById( R.id.right_padding_view ).setLayoutParams( new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f ) );
    }

    // Set image.
    FileImageView coverImage = ( FileImageView ) findViewById( R.id.coverImage );
    coverImage.setImageDrawable( null );
    coverImage.setFile( Datastore.getFileSupplier( tour.imageId ) );
    // Without a banner the image wraps its content, and FIT_CENTER scales it to fit inside its
    // bounds while keeping its aspect ratio.
    if ( tourCardType == AMConfig.TourCardTypes.POSTER_WITHOUT_BANNER ) {
      coverImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
      coverImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
      coverImage.setScaleType( ImageView.ScaleType.FIT_CENTER );
    }

    // Set listener.
    this.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View view ) {
        // The set is looked up again on each click, so a download that finished after the card was
        // built leads to TourActivity.
        DownloadSet ds = AutourApp.getTourDownloader().getDownloadSet( tour.uid, Datastore.get_language() );
        // A missing set or a finished set counts as complete; only an existing unfinished set
        // sends the user to the download screen.
        boolean isDownloadComplete = ( ds != null && !ds.isDownloadComplete() ) ? false : true;

        Intent intent = new Intent( getContext(), isDownloadComplete ? TourActivity.class : DownloadActivity.class );
        // Both activities receive the tour uid as a string under TourActivity.EXTRA_TOURID.
        intent.putExtra( TourActivity.EXTRA_TOURID, String.valueOf( tour.uid ) );

        if( isDownloadComplete )
        {
          getContext().startActivity( intent );

        }
        else
        {
          Activity currentActivity = ( Activity ) getContext();
          // The download screen is started for a result, so the context must be an Activity.
          currentActivity.startActivityForResult( intent, DownloadActivity.GET_DOWNLOAD_REQUEST_CODE);
        }
      }
    } );
  }
}
