/*
 * Shows the site maps of a tour with their stops as annotations and a slide-out footer menu for
 * switching between maps. The constructor builds the map list with getMaps and one menu item per
 * map, then loadMap swaps in a delegate that supplies annotation positions and handles taps. GPS
 * maps get GpsMapDelegate, which adds a user-position marker and a GPS icon; other maps get
 * NavMapDelegate. The host drives location updates through onResume(true) and onPause(true), and
 * loadMap pauses and resumes the current delegate around each map switch.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.activity.StopActivity;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.LookupHandler;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.LocationUpdater;
import com.brisalio.util.Debug;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.MapView;
import com.brisalio.widget.PanZoomDelegate;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;

public class NavMapView extends TranslucentHeaderLayout {
	/**
	 * Passing this as tourId keeps every map with a localized title and every stop with localized
	 * text, with no check against tours.
	 */
	public static final long NO_TOUR_FILTER = -1;
	private SiteMap map;
	private MapUtil.Delegate delegate;
	/**
	 * Index into maps of the map on screen; -1 until the first loadMap succeeds, so loadMap(0) is
	 * never skipped as already shown.
	 */
	private int selectedMap = -1;
	private List<SiteMap> maps;
	private long tourID;
	public boolean isOffMap = true;
	private ImageView gpsIconView;

	/**
	 * Keep track of whether we have explicitly paused or resumed
	 */
	private boolean paused = true;

	/**
	 * The menu is visible only with two or more maps; with an empty list loadMap(0) returns at its
	 * range check and no map is loaded.
	 */
	public NavMapView(Context context, long tourId) {
		super(context);

		inflate(context, R.layout.nav_map_view, this);

		this.tourID = tourId;

		this.maps = getMaps(tourId);
		ViewUtils.viewop(this, R.id.map_menu).setVisible(this.maps.size() > 1);
		ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);
		gpsIconView = (ImageView)findViewById(R.id.gps_icon);
		
		OnClickListener itemListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The tag holds the map's position in maps, set when the button was created below.
				int index = ((Integer)view.getTag()).intValue();

				loadMap(index);
				toggleMenu();
			}
		};

		// Button order must match maps, since loadMap pairs child i with maps.get(i) when it
		// updates titles and checks.
		for (int ibutton = 0; ibutton < this.maps.size(); ibutton++) {
			MenuItem button = new MenuItem(context);
			button.setTag(Integer.valueOf(ibutton));
			button.setOnClickListener(itemListener);
			buttons.addView(button);
		}

		findViewById(R.id.footer_container).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleMenu();
			}
		});

		// Load the first map
		loadMap(0);
	}

	/**
	 * Return the site maps to show, in their ordinal order.
	 * @return a list of SiteMaps
	 */
	public static List<SiteMap> getMaps(long tourId) {
		// Maps whose title has no text in the current language are dropped first. With a tour
		// filter, a map is kept only when some stop placed on it has localized text and belongs to
		// that tour, and the nested breaks stop at the first match. Example: a map with stops A
		// and B, where only B is in tour 7, is kept for tourId 7 and dropped for tour 8.
		List<SiteMap> maps = new ArrayList<SiteMap>();
		for (SiteMap map : Datastore.iterate(new TypeReference<SiteMap>() { })) {
			if (Util.byLanguage(map.title) == null)
				continue;

			boolean addMap = true;

			if (tourId != NO_TOUR_FILTER) {
				addMap = false;
				List<Stop> stops = LookupHandler.fetch_field("map", map.name, Stop.class);
				for (Stop stop : stops) {
					List<Tour> tours = Datastore.toursFromStopId(stop.uid);
					for (Tour tour : tours) {
						if (Util.byLanguage(stop.i18n) == null || tour.uid != tourId) {
							continue;
						}

						addMap = true;
						break;
					}
					if (addMap) {
						break;
					}
				}
			}
			if (addMap) {
				maps.add(map);
			}
		}
		// Sorting happens after filtering, so menu indexes follow the comparator's order and not
		// the datastore's.
		Collections.sort(maps, new Datastore.TaggedOrdinalComparator());
		return maps;
	}

	/**
	 * Ignores the index already shown and any index outside maps. Otherwise it pauses the old
	 * delegate, builds a new one from the stops visible on the chosen map, wires it into the
	 * annotation layout, refreshes the menu, then resumes.
	 */
	public void loadMap(int index) {
		if (index == this.selectedMap || index < 0 || index >= this.maps.size())
			return;

		// Must run while this.delegate is still the old one, or the old location updater would
		// keep running after the swap.
		this.onPause(false);
		this.map = this.maps.get(index);

		PanZoomDelegate mapView = MapUtil.loadMapImage(getContext(), this.map);
		// Cleared so that a map whose image fails to load leaves the annotation layout with a null
		// delegate.
		this.delegate = null;

		// add the stops on this map
		MapView annotatedMap = (MapView)findViewById(R.id.map);
		if (mapView != null) {
			// get all the stops that will appear on this map
			List<Stop> stops = LookupHandler.fetch_field("map", this.map.name, Stop.class);
			List<Stop> visibleStopsOnMap = new ArrayList<Stop>();
			// A stop is visible when it has localized text and, with a tour filter, belongs to the
			// filtered tour; it is added once even if it is in several tours. A stop that is in no
			// tour is never shown.
			for (int istop = 0; istop < stops.size(); istop++) {
				Stop stop = stops.get(istop);
				List<Tour> tours = Datastore.toursFromStopId(stop.uid);
				for (Tour tour : tours) {
					if (stop == null || Util.byLanguage(stop.i18n) == null || this.tourID != NO_TOUR_FILTER
							&& this.tourID != tour.uid) {
						continue;
					}
					System.out.println("Visible stop " + stop.uid + "  " + stop.name);
					visibleStopsOnMap.add(stop);
					break;
				}
			}

			// GPS maps need initUserLocation right after construction, because it creates the
			// marker view and the location source.
			if (TourData.isGPSMap(this.map)) {
				this.delegate = new GpsMapDelegate(visibleStopsOnMap,
						MapUtil.isVector(mapView), annotatedMap, this.map);
				((GpsMapDelegate)this.delegate).initUserLocation();
			} else {
				this.delegate = new NavMapDelegate(visibleStopsOnMap, MapUtil.isVector(mapView),
						annotatedMap, this.map);
			}

			annotatedMap.setDelegate(mapView);

			((View)mapView).setOnClickListener((View.OnClickListener)this.delegate);

			// Both delegate kinds extend NavMapDelegate, so the cast holds; the GPS kind shows the
			// icon only while the user's position falls on the map.
			gpsIconView.setVisibility(((NavMapDelegate) delegate).getGPSIconVisility());

		} else {
			annotatedMap.setDelegate(null);

			gpsIconView.setVisibility(View.GONE);
		}

		annotatedMap.getAnnotationLayout().setConfig(new MapUtil.Config());
		annotatedMap.getAnnotationLayout().setDelegate(delegate);

		// Set before the menu loop, which uses it to choose the checked item.
		this.selectedMap = index;

		ViewUtils.viewop(this, R.id.current_map_title).setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));

		// update the names and the checks
		ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);
		for (int ibutton = 0; ibutton < buttons.getChildCount(); ibutton++) {
			MenuItem button = (MenuItem)buttons.getChildAt(ibutton);
			SiteMap mapItem = this.maps.get(ibutton);
			button.setIconLeft(ibutton == this.selectedMap ? R.drawable.footer_icon_current : 0, 0);
			button.setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(mapItem.title)), 0, ibutton == this.selectedMap);
			button.setDividerVisible(ibutton != buttons.getChildCount() - 1);
		}
		// With false, updates resume only if the view has not been explicitly paused.
		this.onResume(false);
	}

	/**
	 * Whether the menu is open is read from the visibility of the buttons container.
	 */
	private void toggleMenu() {
		final LinearLayout menuItemsContainerLayout = (LinearLayout)findViewById(R.id.footer_menu_item_container);
		final SlideoutLayout slider = (SlideoutLayout)findViewById(R.id.map_menu);
		final ViewGroup buttons = (ViewGroup)findViewById(R.id.map_buttons);

		if (buttons.getVisibility() == View.VISIBLE) {
			SiteMap map = maps.get(selectedMap);

			// Closing restores the current map's title, which opening replaced with the select-map
			// label.
			ViewUtils.viewop(this, R.id.current_map_title).setText(StringUtils.stringWithDirectionalMark(Util.byLanguage(map.title)));
			ViewUtils.viewop(this, R.id.map_menu_more).setText(S.LABEL_MORE());

			Checkable chevron = (Checkable)findViewById(R.id.map_menu_more_chevron);
			chevron.setChecked(false);

			// The container height drops to zero and the buttons hide only after the retract
			// animation ends.
			slider.triggerRetract(new Runnable() {
				@Override
				public void run() {
					menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));
					buttons.setVisibility(View.GONE);
				}
			});
		} else {
			ViewUtils.viewop(this, R.id.current_map_title).setText(
					S.MAP_LABEL_SELECT_MAP().toUpperCase());
			ViewUtils.viewop(this, R.id.map_menu_more).setText(S.LABEL_CLOSE());

			Checkable chevron = (Checkable)findViewById(R.id.map_menu_more_chevron);
			chevron.setChecked(true);

			int numOfMaps = maps.size();
			View mapView = findViewById(R.id.map);
			// The menu height is capped at the map's height minus one item and the header.
			// Example: a map 800px high, 60px items and a 100px header give a cap of 640 and room
			// for 10 items; 12 maps get 640px, 3 maps get 180px.
			int mapMenuMaxHeight = mapView.getHeight() - getResources().getDimensionPixelSize(R.dimen.map_menu_item_height) - getResources().getDimensionPixelSize(R.dimen.header_item_height);
			int maxTableMaps = mapMenuMaxHeight / getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
			int heightInPixels;
			if(numOfMaps > maxTableMaps) {
				heightInPixels = mapMenuMaxHeight;
			}
			else {
				heightInPixels = numOfMaps * getResources().getDimensionPixelSize(R.dimen.map_menu_item_height);
			}

			menuItemsContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, heightInPixels));
			buttons.setVisibility(View.VISIBLE);
			slider.triggerExpand();
		}
	}

	/**
	 * True marks an explicit resume by the host and clears paused; false is the internal call from
	 * loadMap, which reaches the delegate only when the view is not explicitly paused and never
	 * changes the flag.
	 */
	public void onResume(boolean setIsResumed) {
		if (setIsResumed || !this.paused) {
			if (delegate instanceof GpsMapDelegate) {
				((GpsMapDelegate) delegate).onResume();
			}
			if (setIsResumed) {
				this.paused = false;
			}
		}
	}

	/**
	 * Same rule as onResume: true sets paused, false acts only while the view is not explicitly
	 * paused.
	 */
	public void onPause(boolean setIsPaused) {
		if (setIsPaused || !this.paused) {
			if (delegate instanceof GpsMapDelegate) {
				((GpsMapDelegate) delegate).onPause();
			}
			if (setIsPaused) {
				this.paused = true;
			}
		}
	}

	/**
	 * Adds a single user-position marker layer and the GPS icon to the stop delegate, fed by a
	 * LocationUpdater or by a fixed position taken from the active device.
	 */
	private final class GpsMapDelegate extends NavMapDelegate implements View.OnClickListener, LocationUpdater.Delegate {

		/**
		 * Stays at 0,0 until the first fix or a device-set center replaces it.
		 */
		private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0, 0);
		private ImageView userPositionView;
		private LocationUpdater locationUpdater = null;

		public GpsMapDelegate(List<Stop> stops_, boolean vector, MapView mapView, SiteMap map) {
			super(stops_, vector, mapView, map);
		}

		@Override
		protected int getGPSIconVisility() {
			Point pointUser = coordinateToPosition(userLocation.latitude, userLocation.longitude);
			return isPointOffMapArea(pointUser) ? View.GONE : View.VISIBLE;
		}

		public void initUserLocation() {
			userPositionView = new ImageView(mapView.getContext());
			userPositionView.setImageResource(R.drawable.map_current_location);

			// The device setting is read as latitude, the letter x, then longitude; for example
			// 45.5x-73.6 gives latitude 45.5 and longitude -73.6. A value that does not match, or
			// no active device, leaves the static debug location null.
			Pattern coordinate = Pattern.compile("(.+)x(.+)");
			GeoUtil.DEBUG_LOCATION = null;
			if(Datastore.get_active_device() != null) {
				Matcher matcher = coordinate.matcher(Datastore.get_active_device().custom_gps_center());
				GeoUtil.DEBUG_LOCATION = matcher.matches() ? new GeoUtil.Coordinate(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2))) : null;
			}
			// With a fixed position no LocationUpdater is created, so the marker never moves and
			// pause and resume do nothing.
			locationUpdater = GeoUtil.DEBUG_LOCATION != null ? null : new LocationUpdater(mapView.getContext(), this);
			if (GeoUtil.DEBUG_LOCATION != null) {
				userLocation = GeoUtil.DEBUG_LOCATION;
			}

			resumeLocationUpdaterIfAvailable();

			gpsIconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Zooms fully in on the user's last known position.
					mapView.maxZoomToContentPoint(coordinateToPosition(userLocation.latitude, userLocation.longitude));
				}
			});
		}

		@Override
		public Point getAnnotationPosition(int annotationLayer, int index) {
			Point returnPoint = super.getAnnotationPosition(annotationLayer, index);
			// The user layer is placed at the user's position instead of from the stop list.
			if (annotationLayer == MapUtil.TYPE_USER) {
				returnPoint = coordinateToPosition(userLocation.latitude, userLocation.longitude);
			}
			return returnPoint;
		}

		@Override
		public int getNumberOfAnnotations(int annotationLayer) {
			// The user layer has one marker when isGps is set, and none otherwise.
			return annotationLayer == MapUtil.TYPE_USER
					? (isGps ? 1 : 0) : super.getNumberOfAnnotations(annotationLayer);
		}

		@Override
		public void onClick(View view) {
			selectStop(-1);
		}

		@Override
		protected boolean showTourInBubble() {
			return Datastore.iterate(new TypeReference<Tour>() { }).size() > 1;
		}

		@Override
		public void onLocationUpdate(Location location) {
			// Each fix passes through GeoUtil.debugCoordinate before it is stored.
			userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(location.getLatitude(), location.getLongitude()));
			onLocationUpdate();
		}

		private void onLocationUpdate() {
			gpsIconView.setVisibility(getGPSIconVisility());
			// Only the user layer is redrawn, and the stop annotations are left as they are.
			mapView.getAnnotationLayout().setAnnotationViewNeedsUpdate(MapUtil.TYPE_USER);
		}

		public void onResume() {
			resumeLocationUpdaterIfAvailable();
		}

		/**
		 * Does nothing when a fixed position took the place of the updater.
		 */
		public void onPause() {
			if (locationUpdater != null) {
				locationUpdater.onPause();
			}
		}

		private void resumeLocationUpdaterIfAvailable() {
			if (locationUpdater != null) {
				locationUpdater.onResume(30000);
			}
		}

	}

	/**
	 * Handles taps on the map: tapping a stop selects it and zooms in, tapping its bubble opens
	 * the stop screen, and tapping elsewhere clears the selection.
	 */
	private class NavMapDelegate extends MapUtil.Delegate implements OnClickListener {

		public NavMapDelegate(List<Stop> stops_, boolean vector, MapView _mapView, SiteMap map) {
			super(stops_, vector, _mapView, map);
			//View is gone by defulat. It will appear based on type of map for subclasses created for GPS Map.
			gpsIconView.setVisibility(View.GONE);
		}

		protected int getGPSIconVisility() {
			return View.GONE;
		}

		@Override
		public void onAnnotationActivated(int annotationLayer, int index, View view) {
			Debug.print("onActivated");
			// For the stop layer the index is the stop's position in the visible-stop list built
			// by loadMap.
			if (annotationLayer == MapUtil.TYPE_ANNOTATION) {
				selectStop(index);
				mapView.zoomToContentPoint(mapView.maxZoomScale(), getAnnotationPosition(annotationLayer, index));
			} else if (annotationLayer == MapUtil.TYPE_BUBBLE) {
				if (selectedStop >= 0 && selectedStop <= stops.size()) {
					// The stop screen receives the selected stop's uid.
					Intent intent = new Intent(NavMapView.this.getContext(), StopActivity.class);
					intent.putExtra(StopActivity.EXTRA_STOPID, stops.get(selectedStop).uid);
					NavMapView.this.getContext().startActivity(intent);
				}
			}
		}

		@Override
		public void onClick(View view) {
			Debug.print("onClick");
			// An index of -1 clears the selected stop.
			selectStop(-1);
		}

		@Override
		protected boolean showTourInBubble() {
			Debug.print("showTourInBubble");
			return Datastore.iterate(new TypeReference<Tour>() { }).size() > 1;
		}
	}
}
