/*
 * Connects stop data to a pan-and-zoom map. loadMapImage turns a site map's file into a bitmap
 * view or a vector view, and isVector reports which one was made. Delegate uses that flag, or the
 * map's GPS corners, to turn a stop's location string into a content position, and it supplies
 * marker, bubble and user-location views to the MapView. selectStop changes the selection and asks
 * the layout to refresh the single shared bubble. updateAnnotationView then rebuilds the bubble
 * only when the selection differs from the one it last showed. Config tunes where the bubble is
 * anchored.
 */
package com.brisalio.acoustiguidemobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Supplier;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.DownloadActivity;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.AutourApp;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.CustomTypefaceSpan;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.RichTextUtil;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.BitmapCache;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.AnnotationConfig;
import com.brisalio.widget.AnnotationDelegate;
import com.brisalio.widget.FileImageView;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.PanZoomableImageView;
import com.brisalio.widget.VectorView;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MapUtil {
	private MapUtil() {}
	
	/**
	 * Subclasses decide only whether the bubble subtitle starts with the stop's tour title.
	 */
	public static abstract class Delegate implements AnnotationDelegate {
		protected final List<Stop> stops;
		protected final boolean isVector;
		protected final MapView mapView;
		/**
		 * Index into stops, or -1 for no selection. The bubble is filled only for an index inside
		 * the list.
		 */
		protected int selectedStop = -1;
		/**
		 * Holds the selection the bubble was last built for, so repeated updates with an unchanged
		 * selection skip the rebuild.
		 */
		private int prevSelectedStop = selectedStop;
		private Point userPoint = new Point(0,0);
		protected final GeoUtil.Coordinate mapCoordinateTopLeft;
		protected final GeoUtil.Coordinate mapCoordinateBottomRight;
		protected final boolean isGps;

		public Delegate(List<Stop> stops, boolean isVector, MapView mapView, SiteMap map) {
			this.stops = stops;
			this.isVector = isVector;
			this.mapView = mapView;
			
			boolean isGps = false;
			GeoUtil.Coordinate mapCoordinateTopLeft = null;
			GeoUtil.Coordinate mapCoordinateBottomRight = null;
			
			// If reading either corner of a GPS map fails, the corner stays null, and every GPS
			// conversion then returns the off-map point (-99,-99).
			if (TourData.isGPSMap(map)) {
				isGps = true;
				try {
					mapCoordinateTopLeft = TourData.getMapTopLeftCoordiante(map);
					mapCoordinateBottomRight = TourData.getMapBottomRightCoordiante(map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			this.isGps = isGps;
			this.mapCoordinateTopLeft = mapCoordinateTopLeft;
			this.mapCoordinateBottomRight = mapCoordinateBottomRight;
		}
		
		/**
		 * A null position counts as on the map. Any coordinate below zero, or past the content
		 * width or height, counts as off it.
		 */
		public boolean isPointOffMapArea(Point position) {
			return position != null && (position.x < 0 || position.y < 0 || position.x > mapView.contentWidth() || position.y > mapView.contentHeight());
		}
		
		/**
		 * There are three modes. GPS coordinates are Mercator-projected between the two corners
		 * onto the content size. Vector maps take lat and lng as fractions of width and height, so
		 * lat 0.25 on 800 px wide content gives x 200. Other maps take them as raw pixels, so
		 * 120.7 gives 120.
		 */
		public Point coordinateToPosition(double lat, double lng) {
			if (isGps) {
				// translate gps coordinate into map position
				if (mapCoordinateTopLeft != null && mapCoordinateBottomRight != null) {
					GeoUtil.Coordinate coordinate = new GeoUtil.Coordinate(lat, lng);
					PointF point = coordinate.mercatorToPixels(mapCoordinateTopLeft, mapCoordinateBottomRight, mapView.contentWidth(), mapView.contentHeight());
					return new Point((int)point.x, (int)point.y);
				} else {
					return new Point(-99,-99);
				}
			} else if (isVector) {
				return new Point((int)(mapView.contentWidth()*lat), (int)(mapView.contentHeight() * lng));
			} else {
				return new Point((int)lat, (int)lng);
			}
		}
		
		/**
		 * The bubble's content changes only when updateAnnotationView sees this value differ from
		 * the previous selection.
		 */
		public void selectStop(int position) {
			selectedStop = position;
			mapView.getAnnotationLayout().updateAnnotations(TYPE_BUBBLE);
		}
		
		public void setUserPoint(Point userPoint) {
			this.userPoint = userPoint;
		}
		
		protected abstract boolean showTourInBubble();

		@Override
		public void updateAnnotationView(
				int type,
				int index,
				View annotation) {
			// Both conditions must hold: the view is the bubble, and the selection has changed
			// since it was last built.
			if (type == TYPE_BUBBLE && selectedStop != prevSelectedStop) {
				if (selectedStop >= 0 && selectedStop < stops.size()) {
					annotation.setVisibility(View.VISIBLE);
					
					final Stop stop = stops.get(selectedStop);
		
					Tour t = TourData.mapTourForStopId(stop.uid);
		
					// The download indicator appears only when the stop's tour has a download set
					// in the current language and that set is incomplete.
					DownloadSet tourSet = t == null ? null : AutourApp.getTourDownloader().getDownloadSet(t.uid, Datastore.get_language());
					if (tourSet != null && !tourSet.isDownloadComplete()) {
						final Tour tour = t;
						int color = TourData.tourColorByTour(tour);
						annotation.findViewById(R.id.tour_download_indecator).setVisibility(View.VISIBLE);
						
						TourDownloadIndecatorWithLabel tourDL = (TourDownloadIndecatorWithLabel) annotation.findViewById(R.id.tour_download_indecator);
						tourDL.setTour(tour,  Datastore.get_language());
						tourDL.setColor(color);
						tourDL.updateColor();
						
						((TextView)annotation.findViewById(R.id.subtitle)).setMaxLines(1);
		
						annotation.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
							// The bubble is refilled only on a selection change, so once the tour
							// has been downloaded this listener opens the stop.
							DownloadSet set = AutourApp.getTourDownloader().getDownloadSet(tour.uid, Datastore.get_language());
							if (set == null || set.isDownloadComplete()) {
								onAnnotationActivated(TYPE_BUBBLE, 0, v);
								return;
							}
							Intent i = new Intent(v.getContext(), DownloadActivity.class);
							i.putExtra(DownloadActivity.EXTRA_STOPID, stop.uid);
							// The tour id is passed as a string, and the activity is started for a
							// result.
							i.putExtra(DownloadActivity.EXTRA_TOURID, String.valueOf(tour.uid));
							((Activity)v.getContext()).startActivityForResult(i, DownloadActivity.GET_DOWNLOAD_REQUEST_CODE);
						}});
					} else {
						((TextView)annotation.findViewById(R.id.subtitle)).setMaxLines(2);
						// The bubble is shared, so the indicator shown for an earlier stop goes, and its
						// download listener is replaced by the activation this bubble gets from its
						// layout.
						annotation.findViewById(R.id.tour_download_indecator).setVisibility(View.GONE);
						annotation.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
							onAnnotationActivated(TYPE_BUBBLE, 0, v);
						}});
					}
		
					// The image view is hidden when the stop has no available image file. The file
					// is handed to the view through a supplier for asynchronous loading.
					FileImageView imageView = (FileImageView) annotation.findViewById(R.id.image);
					final File imageFile = Datastore.getFile(StopGridView.getFirstAvilableImageIdForStop(stop));
					imageView.setVisibility(imageFile == null ? View.GONE : View.VISIBLE);
					imageView.setFileAsynchronously(new Supplier<File>() {
						@Override
						public File get() {
							return imageFile;
						}});
		
					
					
					Stop.StopByLanguage l10tstop = Util.byLanguage(stop.i18n);
					ViewUtils.viewop(annotation, R.id.title).setText(l10tstop != null ? AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(l10tstop.title).toString()) : null);
		
					// Parts are joined with " / ". For a stop with a tour and code 12, the
					// subtitle is the bold tour title, " / ", the upper-cased key-code label, a
					// space, then 12. Either part alone appears without the separator.
					SpannableStringBuilder subtitle = new SpannableStringBuilder();
					
					if (t != null && showTourInBubble()) {
						Tour.TourByLanguage l10tTour = Util.byLanguage(t.i18n);
						if (l10tTour != null) {
							subtitle.append(RichTextUtil.spanned(StringUtils.stringWithDirectionalMark(l10tTour.title), new CustomTypefaceSpan(AMConfig.getFontLight(Typeface.BOLD))));
						}
					}
					
					if (AMConfig.isMapInfoWindowStopCodeEnabled() && !TextUtils.isEmpty(stop.code)) {
						if (subtitle.length() > 0) {
							subtitle.append(" / ");
						}
						subtitle.append(S.LABEL_KEYCODE().toUpperCase());
						subtitle.append(" " + stop.code);
					}

					ViewUtils.viewop(annotation, R.id.subtitle)
						.setText(subtitle);
				}
				// Recorded even when the index is out of range, so the same invalid selection is
				// not processed again.
				prevSelectedStop = selectedStop;
			}
			
			// Checked on every call, so the bubble is hidden whenever nothing is selected, even if
			// the selection did not change.
			if (type == TYPE_BUBBLE && selectedStop == -1) {
				annotation.setVisibility(View.GONE);
			}
		}

		/**
		 * Each stop gets one marker, the bubble is a single shared view, and the user type reports
		 * no annotations here.
		 */
		@Override
		public int getNumberOfAnnotations(int type) {
			switch (type) {
			case TYPE_ANNOTATION:
				return stops.size();
			case TYPE_BUBBLE:
				return 1;
			case TYPE_USER:
				return 0;
			default:
				return 0;
			}
		}

		@Override
		public int getNumberOfAnnotationTypes() {
			return 3;
		}

		@Override
		public View getAnnotationView(int type, int index) {
			// Every type starts from the marker layout. The bubble replaces it with its own
			// layout.
			View view = View.inflate(mapView.getContext(), R.layout.map_annotation, null);
			ImageView annotationIcon = (ImageView)view.findViewById(R.id.annotation_icon);
			switch (type) {
			case TYPE_ANNOTATION:
				// The marker inside is tinted by multiplying it with the colour of the stop's
				// tour.
				Tour tour = Datastore.tourFromStopId(stops.get(index).uid);
				int color = TourData.tourColorByTour(tour);
				annotationIcon.setBackgroundResource(R.drawable.selector_map_annotation_outside);
				annotationIcon.setImageResource(R.drawable.selector_map_annotation_inside);
				annotationIcon.setScaleType(ImageView.ScaleType.CENTER);
				annotationIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				
				if (AMConfig.isMapMarkerStopCodeEnabled()) {
					TextView tv = (TextView)view.findViewById(R.id.annotation_label);
					tv.setVisibility(View.VISIBLE);
					tv.setText(stops.get(index).code);
				}
				
				break;
			case TYPE_BUBBLE:
				// A freshly inflated bubble is empty, so this forces the next update to fill it
				// even if the selection is unchanged.
				prevSelectedStop = -1;
				view = View.inflate(mapView.getContext(), R.layout.map_bubble, null);
				view.setVisibility(View.GONE);
				break;
			case TYPE_USER:
				annotationIcon.setImageResource(R.drawable.map_current_location);
				annotationIcon.setScaleType(ImageView.ScaleType.CENTER);
				break;
			}
			return view;
		}

		@Override
		public Point getAnnotationPosition(int type, int index) {
			// The bubble follows the selected stop. The user point is returned as set, without
			// conversion.
			Stop stop = null;
			switch (type) {
			case TYPE_ANNOTATION:
				stop = stops.get(index);
				break;
			case TYPE_BUBBLE:
				if (selectedStop >= 0 && selectedStop < stops.size()) {
					stop = stops.get(selectedStop);
				}
				break;
			case TYPE_USER:
				return userPoint;
			}
			if (stop != null && stop.location != null) {
				// Group 1 is the map name; groups 2 and 3 are the two coordinates. "Ground
				// floor:0.25,0.5" gives lat 0.25 and lng 0.5.
				Matcher m = reLocation.matcher(stop.location);
				if (m.matches()) {
					try {
						return coordinateToPosition(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			// Stops without a location, or with a location that fails to match or parse, are
			// placed far outside the content.
			return new Point(-1000,-1000);
		}
	}
	
	/**
	 * The bubble's anchor is its horizontal centre, 15 dp below its bottom edge. Other types keep
	 * the default anchor.
	 */
	public static class Config extends AnnotationConfig {
		@Override
		public PointF annotationCenterPoint(int type, int index, View annotView) {
			return (type == TYPE_BUBBLE)
					? new PointF(annotView.getMeasuredWidth()/2f, annotView.getMeasuredHeight() + Platform.pxFromDp(15, annotView.getContext()))
					: super.annotationCenterPoint(type, index, annotView);
		}

		@Override
		public AnnotationPlacement annotationUpdateOffscreenPlacement(
				int type, int index, View annotView,
				AnnotationPlacement ap, int offscreenDx, int offscreenDy) {
			// The placement is returned unchanged, so annotations that go off screen are not moved
			// back.
			return ap;
		}
	}
	
	public static final int TYPE_ANNOTATION = 0;
	public static final int TYPE_BUBBLE = 1;
	public static final int TYPE_USER = 2;
	
	/**
	 * Returns null for a null map, a map without a file record, or a vector file that fails to
	 * load. A content type containing "image" gives a bitmap view. Any other content type is
	 * treated as a vector map. Both views use the configured maximum zoom factor.
	 */
	public static PanZoomDelegate loadMapImage(Context context, SiteMap map) {
		PanZoomDelegate panZoomDelegate = null;
		
		if (map != null) {
			FileVersion fileVersion = null;
			// An empty image field means no file, so the map yields null.
			if (!map.image.isEmpty()) {
				fileVersion = Datastore.get_file(Long.parseLong(map.image));
			}
			if (fileVersion != null) {
				if (fileVersion.content_type.contains("image")) {
					PanZoomableImageView panZoomImageView = new PanZoomableImageView(context);
					panZoomImageView.setZoomFactor(AMConfig.getMaxMapZoomFactor());
					// The bitmap is loaded outside the cache.
					panZoomImageView.setImageBitmap(BitmapCache.get().loadUncached(Platform.getFile(fileVersion.get_path()), 0, 0, false));
					panZoomDelegate = panZoomImageView;
				} else {
					VectorView vectorView = new VectorView(context);
								
					try {
						vectorView.loadMap(Platform.getFile(fileVersion.get_path()));
						vectorView.setDelegate(new VectorView.VectorViewDelegate() {
							@Override
							public float getZoomMultiplier() {
								return AMConfig.getMaxMapZoomFactor();
							}
							
							@Override
							public int getInitialPadding() {
								return 0;
							}
							
							@Override
							public int getDynamicPadding() {
								return 0;
							}
						});
						
						panZoomDelegate = vectorView;
					} catch (Exception e) {
						// The error is only printed, so panZoomDelegate stays null.
						e.printStackTrace();
					}
				}
			}
		}
		return panZoomDelegate;
	}
	
	/**
	 * Delegate takes stop coordinates as content fractions when this is true.
	 */
	public static boolean isVector(PanZoomDelegate panZoomView) {
		return panZoomView instanceof VectorView;
	}

	public static Pattern reLocation = Pattern.compile("^(.+):((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*)),((?:-{0,1})(?:|0|[1-9]\\d*)(?:\\.{0,1})(?:\\d*))$");
	/**
	 * Returns the trimmed text before the last colon, for example "Floor 2" from " Floor 2
	 * :0.1,0.2". It returns null for a null stop or a location that does not match.
	 */
	public static String mapNameFromStop(Stop stop) {
		if (stop != null) {
			Matcher m = reLocation.matcher(stop.location);
			if (m.matches()) {
				return m.group(1).trim();
			}
		}
		return null;
	}
}
