/*
 * Shows the stops of one tour, loaded from Datastore by the id in the intent, as a grid view, a
 * list view or both inside a ViewAnimator, and lets the user order them by tour order or by
 * nearness. Nearness comes either from GPS fixes delivered by LocationUpdater, in kilometres, or
 * from iBeacon ranging, where a stop counts as near (distance 0) while one of its beacons was seen
 * in the last ten seconds. stopDetailsList is the shared state: createOrUpdateStopDetails builds
 * or refreshes it on the UI thread, updateLists rebuilds a filtered, sorted replacement in an
 * AsyncTask, and both hand results to the SortListener views. For beacon tours in distance order a
 * scheduled task repeats that refresh every two seconds; it is cancelled in onPause and by
 * sortStopDetailsListAndUpdateView. Beacon binding follows onStart, onStop, the Bluetooth state
 * broadcast and onDestroy, and the chosen order is saved to shared preferences in onStop and read
 * back in onStart and onResume.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.radiusnetworks.ibeacon.BleNotAvailableException;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.Beacon;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.views.ListItemView;
import com.brisalio.acoustiguidemobile.views.MapUtil;
import com.brisalio.acoustiguidemobile.views.NavMapView;
import com.brisalio.acoustiguidemobile.views.SearchBar;
import com.brisalio.acoustiguidemobile.views.StopBaseView;
import com.brisalio.acoustiguidemobile.views.StopGridView;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SearchDb;
import com.brisalio.autour.db.SiteMap;
import com.brisalio.autour.db.Stop;
import com.brisalio.autour.db.Tour;
import com.brisalio.component.GeoUtil;
import com.brisalio.component.LocationUpdater;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;
import com.brisalio.widget.TristanTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own beacon consumer, search listener and location delegate, so
 * onIBeaconServiceConnect, onSearchTextChanged and onLocationUpdate all arrive on this instance
 * and work on its fields directly.
 */
public class TourActivity extends AutourActivityBase implements IBeaconConsumer, SearchBar.Listener, LocationUpdater.Delegate {
    /**
     * Intent extra holding the tour id as a String; onCreate parses it with Long.valueOf, while
     * onNavigate passes the id on under the same key as a long in its extras bundle.
     */
    public static final String EXTRA_TOURID = "tourid";
    /**
     * Marks a stop whose distance is unknown; as the largest double it sorts last under
     * Order.ByDistance, and Order.ByDistance.apply drops such stops from beacon tour lists.
     */
    public static final double INVALID_DISTANCE = Double.MAX_VALUE;

    /**
     * Current stops with their distances; null until createOrUpdateStopDetails first builds it,
     * then refreshed in place there or replaced by the new list when an updateLists task finishes.
     */
    private List<StopDetails> stopDetailsList;
    /**
     * Tour text in the language Util.byLanguage picks; several places check it for null before
     * reading its title.
     */
    private Tour.TourByLanguage localeTour;
    private Tour tour;
    /**
     * Loaded in onResume for GPS tours only, and run on the update icon while a distance sort is
     * pending.
     */
    private Animation rotateAnimation;

    // GPS Related
    private boolean isGPSTour;

    // Bluetooth Related
    private boolean isBeaconTour;
    /**
     * Handle of the repeating beacon refresh started by scheduleSortRefresh; read and written only
     * inside synchronized(this) blocks so scheduling and cancelling do not interleave.
     */
    private ScheduledFuture<?> refreshTask;

    /**
     * Whether the sort menu is open; showHideSortMenu moves the slide-out only when the requested
     * state differs from this, so it has to match the slide-out's real state.
     */
    private boolean sortContainerExpand = false;
    /**
     * Created in onCreate only for GPS tours with no debug location; null in every other case, so
     * each use checks it first.
     */
    private LocationUpdater locationUpdater = null;
    /**
     * Held only while bound to the beacon service: setupBluetooth sets it, teardownBluetooth
     * clears it, and onResume and onSortByDistancePressed read null as Bluetooth being unusable.
     */
    private IBeaconManager beaconManager = null;

    private CheckableImageView leftIconView;
    private CheckableImageView rightIconView;
    private View leftView;
    private View rightView;

    /**
     * Last known user position read by getDistanceToStopInKM; onCreate overwrites the starting (0,
     * 0) with GeoUtil.DEBUG_LOCATION, which may be null, and a null value gives INVALID_DISTANCE
     * for every stop until a location fix arrives.
     */
    private GeoUtil.Coordinate userLocation = new GeoUtil.Coordinate(0, 0);

    /**
     * Tour colour from TourData, used for the title bar, the selected footer button and the
     * resting colour of the sort buttons.
     */
    private int tourColor;

    /**
     * The grid and list views, added grid first when both are enabled; each one receives every
     * newly sorted or filtered list.
     */
    private List<SortListener> sortListeners = new ArrayList<>();
    /**
     * One search bar per stop view when search is enabled; onSearchTextChanged copies the text of
     * the one being typed in into the others.
     */
    private List<SearchBar> searchBars = new ArrayList<>();

    /**
     * Sort order in force; replaced from preferences in onCreate, onStart and onResume and saved
     * in onStop. Order.fromString gives null for a saved string it does not know.
     */
    private Order currentOrderType = Order.ByStop;
    /**
     * Set when the user agrees in the near-me dialog to turn Bluetooth on; bluetoothReceiver
     * applies distance order once the adapter reports STATE_ON and clears it again.
     */
    private boolean sortByNearOnBTEnablement = false;
    /**
     * Single thread for the periodic beacon refresh; its runnable only posts work to the UI
     * thread. onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * The latest updateLists task; each new updateLists cancels the previous one so only the
     * newest result reaches the views, and the task clears this field on finishing if it is still
     * the current one.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Holds the grid view, the list view or both; which child is displayed decides the analytics
     * event name in logFlurryEvent.
     */
    ViewAnimator animatorContainer;
    /**
     * Maps of this tour, fetched only when a navigation button is tagged map; an empty list hides
     * that button.
     */
    private List<SiteMap> mapsForTour;
    /**
     * Recomputed from the displayed view on every logFlurryEvent call, so starting and ending use
     * the name of the view showing at that moment.
     */
    private String lastFlurryEvent;

    /**
     * Current search text; empty means filterStops keeps every stop.
     */
    private String filter = "";
    /**
     * Loading and no-results overlay placed by TourRootView.onLayout; null when search is
     * disabled, and each overlay method checks for that.
     */
    private View searchOverlay;

    /**
     * Decides footer layout: GRID puts the grid button left and the list button right, any other
     * value mirrors them; LIST also makes the list view show first.
     */
    private final AMConfig.TourDefaultViews tourDefaultView = AMConfig.TourDefaultViews.fromString(AMConfig.getTourDefaultView());

    /**
     * onResume also measures against this when it backdates records, leaving beacons near for one
     * more second after resuming.
     */
    private static int BEACON_CLEANUP_TIMEOUT = 10 * 1000;           // clear out a beacon that hasn't been seen in 10 seconds
    /**
     * Period of scheduleSortRefresh, whose first run also waits two seconds.
     */
    private static int BEACON_UI_REFRESH_TIME = 2 * 1000;            // refresh time for beacon UI in beacon tours

    /**
     * Registered from onCreate to onDestroy, so it also reacts while the activity is stopped.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing; it matches neither branch, so
                // nothing happens then.
                int bluetoothAdapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (bluetoothAdapterState == BluetoothAdapter.STATE_OFF) {
                    // Stops ranging and unbinds as soon as the adapter is off, which also clears
                    // beaconManager for the null checks elsewhere.
                    teardownBluetooth();
                } else if (bluetoothAdapterState == BluetoothAdapter.STATE_ON) {
                    // setupBluetooth does nothing unless this is a beacon tour with no manager
                    // yet, so repeated STATE_ON broadcasts bind at most once.
                    setupBluetooth();

                    // Completes the near-me request begun in the dialog: switch to distance order,
                    // hide search, refresh distances, resort through updateLists and start the
                    // periodic refresh.
                    if (sortByNearOnBTEnablement) {
                        sortByNearOnBTEnablement = false;
                        currentOrderType = Order.ByDistance;
                        updateSearchVisibility(false);
                        createOrUpdateStopDetails(); // update the stop details with distance information
                        sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
                        scheduleSortRefresh();
                    }
                    Log.i("TourActivity", "Bluetooth enabled");
                }
            }
        }
    };


    /**
     * Loads the tour named by the intent, works out whether it is a beacon or GPS tour, builds the
     * first stop list, binds beacons, reads any debug location, and then creates the views and
     * listeners. The stop list is built before the views because both views receive it in their
     * constructors.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated layout is wrapped in TourRootView so the search overlay can later be laid
        // over just the content area.
        ViewGroup root = new TourRootView(this);
        root.addView(getLayoutInflater().inflate(R.layout.layout_tour, null));
        setContentView(root);

        // Bluetooth related
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered before beacon setup so an adapter turning on later is noticed; onDestroy
        // unregisters it.
        registerReceiver(bluetoothReceiver, filter);

        String tourId = getIntent().getStringExtra(EXTRA_TOURID);
        // Long.valueOf throws NumberFormatException if the extra is missing or not a number.
        tour = Datastore.getTour(Long.valueOf(tourId));

        tourColor = TourData.tourColorByTour(tour);

        localeTour = Util.byLanguage(tour.i18n);
        setTitle(AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(localeTour.title).toString()));

        isBeaconTour = TourData.isBeaconifiedTour(tour);
        // A beacon tour is never also a GPS tour here, so updateDistanceToStop uses at most one
        // distance source.
        isGPSTour = !isBeaconTour && TourData.isGPSTour(tour);

        // Read before createOrUpdateStopDetails because that method sorts with this order.
        currentOrderType = Order.fromString(getSavedSortPreferences());
        createOrUpdateStopDetails();

        // Binding only starts the connection; ranging begins in onIBeaconServiceConnect.
        setupBluetooth();

        // GeoUtil.DEBUG_LOCATION is static, so it is cleared first to stop a value from an earlier
        // use carrying over when no device is active.
        GeoUtil.DEBUG_LOCATION = null;

        showUpdateIcon(true);

        // Accepts a centre written as latitude, x, longitude: '48.85x2.35' gives (48.85, 2.35).
        // The first group is greedy, so the split falls at the last x, and non-numeric parts make
        // Double.parseDouble throw.
        final Pattern coordinate = Pattern.compile("(.+)x(.+)");
        Matcher m;
        if (Datastore.get_active_device() != null) {
            m = coordinate.matcher(Datastore.get_active_device().custom_gps_center());
            GeoUtil.DEBUG_LOCATION = m.matches() ?
                    new GeoUtil.Coordinate(
                            Double.parseDouble(m.group(1)),
                            Double.parseDouble(m.group(2))) : null;
        }

        // With a debug location set no GPS updates are requested, so distances stay measured from
        // that fixed point.
        locationUpdater = (GeoUtil.DEBUG_LOCATION == null && isGPSTour) ? new LocationUpdater(this, this) : null;
        // Null when no debug location was parsed; getDistanceToStopInKM then gives
        // INVALID_DISTANCE until onLocationUpdate stores a fix.
        userLocation = GeoUtil.DEBUG_LOCATION;

        TristanTextView tourTitle = (TristanTextView) findViewById(R.id.tour_title);
        tourTitle.setText((localeTour != null) ? StringUtils.stringWithDirectionalMark(localeTour.title) : null);
        tourTitle.setContentDescription((localeTour != null) ? localeTour.title : null);
        View viewGroupSortMenu = findViewById(R.id.sort_button);

        // The sort menu appears only for tours that have some source of distance.
        viewGroupSortMenu.setVisibility((isGPSTour || isBeaconTour) ? View.VISIBLE : View.GONE);

        ((TristanTextView) findViewById(R.id.tour_title)).setText((localeTour != null) ? StringUtils.stringWithDirectionalMark(localeTour.title) : null);
        ((LinearLayout) findViewById(R.id.tour_title_layout)).setBackgroundColor(tourColor);

        // Setup footer buttons
        final TristanTextView leftFooterView = (TristanTextView) findViewById(R.id.left_footer_button_text);
        final TristanTextView rightFooterView = (TristanTextView) findViewById(R.id.right_footer_button_text);

        // The labels are reused as content descriptions for the footer texts below.
        String LABEL_LIST = getString(R.string.LABEL_LIST);
        String LABEL_SALON = getString(R.string.LABEL_SALON);


        leftView = (LinearLayout) findViewById(R.id.left_footer_button);
        leftIconView = (CheckableImageView) leftView.findViewById(R.id.left_footer_button_icon);
        rightView = (LinearLayout) findViewById(R.id.right_footer_button);
        rightIconView = (CheckableImageView) rightView.findViewById(R.id.right_footer_button_icon);

        // The default view's button goes on the left in both branches, with its icon and label
        // moved accordingly.
        if (tourDefaultView == AMConfig.TourDefaultViews.GRID) {
            // default view is grid, so we mirror salon and list buttons positions
            leftIconView.setImageResource(R.drawable.selector_footer_icon_grid);
            leftFooterView.setText(R.string.LABEL_SALON);
            leftFooterView.setContentDescription(LABEL_SALON);
            rightIconView.setImageResource(R.drawable.selector_footer_icon_list);
            rightFooterView.setText(R.string.LABEL_LIST);
            rightFooterView.setContentDescription(LABEL_LIST);
        } else {
            leftIconView.setImageResource(R.drawable.selector_footer_icon_list);  // change icon on first button to list icon instead of grid icon if list is the default view
            leftFooterView.setText(R.string.LABEL_LIST);
            leftFooterView.setContentDescription(LABEL_LIST);
            rightIconView.setImageResource(R.drawable.selector_footer_icon_grid); // change icon on second button to grid icon from list icon
            rightFooterView.setText(R.string.LABEL_SALON);
            rightFooterView.setContentDescription(LABEL_SALON);
        }

        // Marks the left button, the one holding the default view, as selected at start.
        setButtonColor(leftView, R.id.left_footer_button_icon, R.id.left_footer_button_text, tourColor);

        // Each footer button calls whichever action matches the view it holds in the current
        // layout.
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // default view is grid, so clicking on left button does the salon action
                if (tourDefaultView == AMConfig.TourDefaultViews.GRID) {
                    onSalon(v);
                } else {
                    // default view is list, left button should perform list action
                    onList(v);
                }
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tourDefaultView == AMConfig.TourDefaultViews.GRID) {
                    onList(v);
                } else {
                    onSalon(v);
                }
            }
        });

        // Children are added grid first, then list; with both enabled the grid is child 0 and is
        // displayed unless the default is LIST.
        animatorContainer = (ViewAnimator) findViewById(R.id.tour_content);
        animatorContainer.removeAllViews();
        // A beacon tour opening in near-me order hands the views no list; onResume only updates
        // the menu then, and the first list comes from the periodic refresh two seconds later.
        boolean sortByNearFirst = isBeaconTour && currentOrderType == Order.ByDistance;
        if (AMConfig.isTourGridEnabled()) {
            final StopSalonView stopSalonView = new StopSalonView(this, sortByNearFirst ? null : stopDetailsList);
            sortListeners.add(stopSalonView);
            if (AMConfig.isSearchEnabled()) {
                searchBars.add(stopSalonView.getSearchBar());
                stopSalonView.getSearchBar().setListener(this);
            }
            stopSalonView.setId(R.id.stop_salon_view);
            animatorContainer.addView(stopSalonView);
        }
        if (AMConfig.isTourListEnabled()) {
            final StopListView stopListView = new StopListView(this, sortByNearFirst ? null : stopDetailsList);
            sortListeners.add(stopListView);
            if (AMConfig.isSearchEnabled()) {
                searchBars.add(stopListView.getSearchBar());
                stopListView.getSearchBar().setListener(this);
            }
            stopListView.setId(R.id.stop_list_view);
            animatorContainer.addView(stopListView);
        }
        // Footer and fade animations only matter when the user can switch between two views.
        if (AMConfig.isTourGridEnabled() && AMConfig.isTourListEnabled()) {
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
            initContainer();
        }

        // Otherwise the first child added stays displayed, which is the grid whenever it is
        // enabled.
        if (tourDefaultView == AMConfig.TourDefaultViews.LIST) {
            // default view is list, show list view now
            setAnimatorDisplayChild(R.id.stop_list_view);
        }


        TranslucentHeaderLayout headerLayout = (TranslucentHeaderLayout) findViewById(R.id.header_layout);
        // Content insets reported by the header are passed on to the animator's children through
        // TranslucentHeaderLayout.updateChildrenListener.
        headerLayout.setContentInsetListener(TranslucentHeaderLayout.updateChildrenListener(animatorContainer));

        // configure buttons
        ImageButton[] buttons = HomeActivity.configureNavigationButtons(
                getResources(),
                findViewById(R.id.navigationBtn0),
                findViewById(R.id.navigationBtn1),
                findViewById(R.id.navigationBtn2));
        // Buttons without a tag are unused and hidden; the map button is also hidden when the tour
        // has no maps.
        for (int ii = 0; ii < buttons.length; ++ii) {
            // hide button if unused
            buttons[ii].setVisibility(buttons[ii].getTag() == null ? View.GONE : View.VISIBLE);
            if ("map".equals(buttons[ii].getTag())) {
                mapsForTour = NavMapView.getMaps(Long.valueOf(tourId));
                if (mapsForTour.size() == 0)
                    buttons[ii].setVisibility(View.GONE);
            }

        }

        // show the footer only while the header layout fills most of the screen
        final View activityRootView = findViewById(R.id.header_layout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Stays 1.0 while the root has no height yet, which counts as tall enough
                        // to show the footer.
                        double heightRatio = 1.0;
                        if (activityRootView.getRootView().getHeight() > 0) {
                            heightRatio = (double) activityRootView.getHeight() / activityRootView.getRootView().getHeight();
                        }

                        // Example: a header layout 1500 px tall in an 1800 px root gives 0.83 and
                        // shows the footer; 1000 px gives 0.56 and hides it. The footer also needs
                        // both views enabled.
                        final boolean isViewShown = AMConfig.isTourGridEnabled() && AMConfig.isTourListEnabled() && heightRatio > .8;

                        findViewById(R.id.footer).setVisibility(isViewShown ? View.VISIBLE : View.GONE);
                    }
                }
        );

        // Added as the root's second child, after the layout, so it draws on top and TourRootView
        // can position it.
        if (AMConfig.isSearchEnabled()) {
            searchOverlay = getLayoutInflater().inflate(R.layout.search_overlay, null);
            searchOverlay.setVisibility(View.GONE);
            root.addView(searchOverlay);
        }
        else
            searchOverlay = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(bluetoothReceiver);
        // shutdownNow stops any pending refresh runnable so nothing is posted to a destroyed
        // activity.
        scheduler.shutdownNow();
        // The receiver binds again when Bluetooth comes on while the screen is stopped, and no
        // onStop follows to unbind.
        teardownBluetooth();
    }

    /**
     * Maps an order to its sort menu button: the distance button for ByDistance and the stop
     * button for any other value, null included.
     */
    private View getViewByOrderType(Order orderType) {
        View v = findViewById(R.id.sort_by_stop_button);
        if (orderType == Order.ByDistance) {
            v = findViewById(R.id.sort_by_distance_button);
        }
        return v;
    }

    /**
     * Gives the saved order name, or ByStop's name before anything has been saved.
     */
    private String getSavedSortPreferences() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getString("SortType", Order.ByStop.toString());
    }

    /**
     * commit writes synchronously before returning; only onStop calls this in the code shown.
     */
    private void savePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    // ----------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // Sets this tour as the shared TourData.currentTour each time the screen returns to the
        // front.
        TourData.currentTour = tour;

        // Restarts the location updates that onPause stopped, passing 30 * 1000 to
        // LocationUpdater.onResume.
        if (locationUpdater != null)
            locationUpdater.onResume(30 * 1000);

        // Only tours with a distance source restore the saved order here; other tours keep the
        // value set in onCreate and onStart.
        if (isGPSTour || isBeaconTour) {
            currentOrderType = Order.fromString(getSavedSortPreferences());
            if (isBeaconTour) {
                // Beacon tours hide the update icon here, unlike GPS tours.
                View update_view = findViewById(R.id.update_icon);
                update_view.setVisibility(View.INVISIBLE);

                // Backdates each record so it stays near for one more second only: with now = T
                // the timestamp becomes T - 9000, and updateDistanceToStop keeps it while T - 9000
                // + 10000 exceeds the clock, i.e. until T + 1000.
                for (BeaconDistance distanceRecord : beaconDistances.values())
                    distanceRecord.timestamp = System.currentTimeMillis() - BEACON_CLEANUP_TIMEOUT + 1000;     // mark all beacons as having been seen 1 second ago

                // Without a usable beacon manager near-me cannot work, so the order falls back to
                // ByStop and the manager reference is dropped.
                if (beaconManager == null || !beaconManager.checkAvailability()) {
                    currentOrderType = Order.ByStop;
                    beaconManager = null;
                }
            } else if (isGPSTour)
                rotateAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.rotator);
            // After the fallback above, so search shows whenever every stop is listed.
            updateSearchVisibility(currentOrderType != Order.ByDistance);

            // Distances are refreshed before any view update below uses them.
            createOrUpdateStopDetails();
            // Beacon near-me order only updates the menu and leaves the list to the periodic
            // refresh; any other order rebuilds the list through updateLists.
            if (isBeaconTour && currentOrderType == Order.ByDistance)
                updateSortMenu(getViewByOrderType(currentOrderType), currentOrderType);
            else
                sortStopDetailsListAndUpdateView(getViewByOrderType(currentOrderType), currentOrderType);
            // Does nothing unless this is a beacon tour in distance order.
            scheduleSortRefresh();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // A task cancelled here skips onPostExecute, so no stale list reaches the views after
        // pausing.
        if (task != null)
            task.cancel(false);
        if (locationUpdater != null)
            locationUpdater.onPause();
        // Stops the periodic beacon refresh; onResume schedules it again when needed.
        cancelSortRefresh();
        super.onPause();
    }

    /**
     * Throws BleNotAvailableException below Android 4.3 (API 18), which has no Bluetooth LE API;
     * on newer versions asks the manager.
     */
    private static boolean checkAvailability(IBeaconManager beaconManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            throw new BleNotAvailableException("Bluetooth LE not supported by this operating system");
        else {
            return beaconManager.checkAvailability();
        }
    }

    /**
     * Does nothing for non-beacon tours or once a manager is held, so onCreate, onStart and
     * bluetoothReceiver can all call it. If the OS lacks BLE, isBeaconTour is switched off for the
     * rest of this activity's life.
     */
    private void setupBluetooth() {
        if (isBeaconTour && beaconManager == null) {
            beaconManager = isBeaconTour ? IBeaconManager.getInstanceForApplication(this) : null;
            if (beaconManager != null)
                try {
                    if (checkAvailability(beaconManager))
                        beaconManager.bind(this);
                    else {
                        Log.i("TourActivity", "BeaconManager unavailable");
                        beaconManager = null;
                    }
                } catch (BleNotAvailableException e) {
                    Log.i("TourActivity", "BLE Error", e);
                    beaconManager = null;
                    isBeaconTour = false;
                }
        }
    }

    /**
     * Stops ranging before unbinding and clears the reference so the next setupBluetooth binds
     * afresh; does nothing when no manager is held.
     */
    private void teardownBluetooth() {
        if (beaconManager != null) {
            try {
                beaconManager.stopRangingBeaconsInRegion(beaconRegion);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            beaconManager.unBind(this);
            beaconManager = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebinds after onStop's teardown; the sort button labels set next differ for beacon
        // tours, which use the S filter labels instead of the S sort labels.
        setupBluetooth();

        ((TextView) getViewByOrderType(Order.ByStop).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_SHOW_ALL() : S.LABEL_SORT_BY_STOP());
        ((TextView) getViewByOrderType(Order.ByDistance).findViewById(R.id.text)).setText(isBeaconTour ? S.LABEL_FILTER_NEAR_ME() : S.LABEL_SORT_BY_DISTANCE());

        // Read again because onStop saved it; onResume reads it once more right after.
        currentOrderType = Order.fromString(getSavedSortPreferences());

        // Starts the timed analytics event for the displayed view; onStop ends it.
        logFlurryEvent(true);
    }

    @Override
    protected void onStop() {
        logFlurryEvent(false);
        // Saved before teardown so the order is restored when the activity comes back.
        savePreferences("SortType", currentOrderType.toString());

        // Unbinding here means no beacon ranging runs while the activity is stopped, unless the
        // receiver rebinds on STATE_ON.
        teardownBluetooth();

        super.onStop();
    }

    /**
     * Sets a 500 ms cross-fade for switching between the grid and list views.
     */
    private void initContainer() {
        final Animation animFadeIn = new AlphaAnimation(0, 1);
        animFadeIn.setDuration(500);
        final Animation animFadeOut = new AlphaAnimation(1, 0);
        animFadeOut.setDuration(500);
        animatorContainer.setInAnimation(animFadeIn);
        animatorContainer.setOutAnimation(animFadeOut);
    }

    // ----------------------------------------------------------------------------------------

    public void onBack(View v) {
        finish();
    }


    public void onStopSelected(View v) {
        startActivity(new Intent(this, StopActivity.class));
    }

    /**
     * Shows the grid view and highlights the footer button that holds it: the left one when the
     * default is GRID, the right one otherwise.
     */
    public void onSalon(View v) {
        setAnimatorDisplayChild(R.id.stop_salon_view);

        // Set this button color
        if (tourDefaultView == AMConfig.TourDefaultViews.GRID) {
            // if default view is grid we call on button click setButtonColor to clear button color and add color on the grid
            setButtonColor(v, R.id.left_footer_button_icon, R.id.left_footer_button_text, tourColor);
        } else {
            // if default view is list we call on button click setButtonColor to clear button color and add color on the grid
            setButtonColor(v, R.id.right_footer_button_icon, R.id.right_footer_button_text, tourColor);
        }
    }

    /**
     * Shows the list view and highlights the footer button that holds it: the right one when the
     * default is GRID, the left one otherwise.
     */
    public void onList(View v) {
        setAnimatorDisplayChild(R.id.stop_list_view);

        // Set this button color
        if (tourDefaultView == AMConfig.TourDefaultViews.GRID) {
            // if default view is grid we call on button click setButtonColor to clear button color and add color on the list
            setButtonColor(v, R.id.right_footer_button_icon, R.id.right_footer_button_text, tourColor);
        } else {
            // if default view is list we call on button click setButtonColor to clear button color and add color on the list
            setButtonColor(v, R.id.left_footer_button_icon, R.id.left_footer_button_text, tourColor);
        }
    }

    /**
     * Picks the grid or list event name from the view now displayed; true starts a timed event
     * carrying the tour title (empty when there is no localized tour), false ends the event with
     * that same name.
     */
    private void logFlurryEvent(boolean start) {
        lastFlurryEvent = (animatorContainer.getCurrentView().getId() == R.id.stop_salon_view) ? Flurry.FLURRY_EVENT_STOP_GRID_VIEWED : Flurry.FLURRY_EVENT_STOP_LIST_VIEWED;
        final String flurryParamName = (animatorContainer.getCurrentView().getId() == R.id.stop_salon_view) ? Flurry.FLURRY_EVENT_STOP_GRID_VIEWED_PARAM_TOUR_NAME : Flurry.FLURRY_EVENT_STOP_LIST_VIEWED_PARAM_TOUR_NAME;

        if (start) {
            final Map<String, String> flurryParams = new ImmutableMap.Builder<String, String>().put(
                    flurryParamName,
                    (localeTour == null) ? "" : localeTour.title).build();

            FlurryAgent.logEvent(lastFlurryEvent, flurryParams, true);
        } else
            FlurryAgent.endTimedEvent(lastFlurryEvent);
    }

    /**
     * Switches to the child with this id, then ends and restarts the analytics event, both named
     * after the view now displayed.
     */
    private void setAnimatorDisplayChild(int viewID) {
        animatorContainer.setDisplayedChild(animatorContainer.indexOfChild(findViewById(viewID)));
        logFlurryEvent(false);
        logFlurryEvent(true);
    }

    // Removes any highlight color from in the Salon and List buttons and then adds the selected color
    private void setButtonColor(View viewGroupButtonSalonOrList, int layoutIconID, int layoutTextID, int color) {
        // Both footer buttons are reset first so only one stays highlighted.
        clearFooterButtonsColor();

        TristanTextView text = (TristanTextView) viewGroupButtonSalonOrList.findViewById(layoutTextID);
        text.setTextColor(color);

        CheckableImageView icon = (CheckableImageView) viewGroupButtonSalonOrList.findViewById(layoutIconID);
        icon.setVisibility(View.VISIBLE);
        // MULTIPLY tints the icon with the colour before it is marked checked.
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        icon.setChecked(true);
    }

    /**
     * Resets both footer texts to light grey and both icons to no tint and unchecked, leaving
     * their visibility alone.
     */
    private void clearFooterButtonsColor() {
        ((TristanTextView) findViewById(R.id.left_footer_button_text)).setTextColor(getResources().getColor(R.color.am_grey_light));
        ((TristanTextView) findViewById(R.id.right_footer_button_text)).setTextColor(getResources().getColor(R.color.am_grey_light));

        CheckableImageView checkableImageView;

        checkableImageView = (CheckableImageView) findViewById(R.id.left_footer_button_icon);
        checkableImageView.clearColorFilter();
        checkableImageView.setChecked(false);

        checkableImageView = (CheckableImageView) findViewById(R.id.right_footer_button_icon);
        checkableImageView.clearColorFilter();
        checkableImageView.setChecked(false);
    }

    /**
     * After every sort button is reset, the chosen one gets this colour on its text and a visible,
     * tinted, checked icon.
     */
    private void setSortButtonsColor(View viewGroupMenuButton, int color) {
        initSortButtonsColor();

        TristanTextView text = (TristanTextView) viewGroupMenuButton.findViewById(R.id.text);
        text.setTextColor(color);

        CheckableImageView icon = (CheckableImageView) viewGroupMenuButton.findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);
        icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        icon.setChecked(true);
    }

    /**
     * Walks each sort button's direct children: texts and icons take the tour colour, icons are
     * unchecked, and every icon except update_icon is hidden, so the update icon keeps the
     * visibility it had.
     */
    private void initSortButtonsColor() {
        LinearLayout sortButtons = (LinearLayout) findViewById(R.id.sort_buttons);
        for (int index = 0; index < sortButtons.getChildCount(); index++) {
            ViewGroup viewGroup = (ViewGroup) sortButtons.getChildAt(index);
            for (int pos = 0; pos < viewGroup.getChildCount(); pos++) {
                View child = viewGroup.getChildAt(pos);

                if (child instanceof TristanTextView) {
                    TristanTextView text = (TristanTextView) child;
                    text.setTextColor(tourColor);
                }
                if (child instanceof CheckableImageView) {
                    CheckableImageView icon = (CheckableImageView) child;
                    icon.setColorFilter(tourColor, PorterDuff.Mode.MULTIPLY);
                    icon.setChecked(false);
                    if (icon.getId() != R.id.update_icon)
                        icon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The button's tag names the destination for HomeActivity; the tour id travels in the extras
     * as a long.
     */
    public void onNavigate(View v) {
        final Bundle extras = new Bundle();
        extras.putLong(EXTRA_TOURID, tour.uid);
        HomeActivity.startActivityWithTag(this, (String) v.getTag(), extras);
    }

    /**
     * On close the menu label is refreshed first, even when the menu is already closed: beacon
     * tours show S.LABEL_NEAR() or S.LABEL_ALL() by current order, other tours S.LABEL_SORT(). The
     * slide-out moves only when show differs from sortContainerExpand.
     */
    @SuppressWarnings("deprecation")
    private void showHideSortMenu(boolean show) {
        if (!show) {
            ((TristanTextView) findViewById(R.id.sort_button_open_label)).setText(isBeaconTour ? currentOrderType == Order.ByDistance ? S.LABEL_NEAR() : S.LABEL_ALL() : S.LABEL_SORT());
        }

        if (sortContainerExpand != show) {
            SlideoutLayout sortContainer = (SlideoutLayout) findViewById(R.id.sort_container);
            if (show) {
                sortContainer.triggerExpand();
                findViewById(R.id.sort_button_open).setVisibility(View.INVISIBLE);
                findViewById(R.id.sort_button_close).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
                // Relayout so the content area adjusts to the opened menu.
                findViewById(R.id.tour_content).requestLayout();
            } else {
                findViewById(R.id.sort_button_open).setVisibility(View.VISIBLE);
                findViewById(R.id.sort_button_close).setVisibility(View.INVISIBLE);
                // menu_layout is hidden only once the retract animation finishes, so the menu
                // stays visible while it slides away.
                sortContainer.triggerRetract(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.menu_layout).setVisibility(View.GONE);
                        findViewById(R.id.tour_content).requestLayout();
                    }
                });
            }
            sortContainerExpand = show;
        }
    }

    /**
     * Toggles the menu relative to the stored state.
     */
    public void onMoreButtonClicked(View v) {
        showHideSortMenu(!sortContainerExpand);
    }

    /**
     * cancel(false) lets a run already in progress finish; that run only posts work to the UI
     * thread.
     */
    private void cancelSortRefresh() {
        synchronized (this) {
            if (refreshTask != null) {
                refreshTask.cancel(false);
                refreshTask = null;
            }
        }
    }

    private void scheduleSortRefresh() {
        // Only schedule a refresh for beacon tours sorted by distance.
        if (isBeaconTour && currentOrderType == Order.ByDistance) {
            // Cancelling first keeps at most one repeating task alive.
            cancelSortRefresh();

            synchronized (this) {
                // First run after two seconds, then every BEACON_UI_REFRESH_TIME ms; the body hops
                // to the UI thread because stopDetailsList and the views are used there.
                refreshTask = scheduler.scheduleAtFixedRate(
                        new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        createOrUpdateStopDetails();
                                        notifySortListeners();
                                    }
                                });
                            }
                        }
                        , 2 * 1000, BEACON_UI_REFRESH_TIME, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Beacon tours without an available manager get a dialog offering to turn Bluetooth on and the
     * order stays unchanged; bluetoothReceiver then makes the switch. In every other case the
     * order changes at once and the list is refreshed after a short background step.
     */
    private void onSortByDistancePressed(View v) {
        boolean setup_complete = false;

        if (isBeaconTour && (beaconManager == null || !beaconManager.checkAvailability())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TourActivity.this);
            builder.setMessage(S.DIALOG_BLUETOOTH_MESSAGE())
                    .setTitle(S.DIALOG_BLUETOOTH_TITLE())
                    .setPositiveButton(S.LABEL_ENABLE(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // enable bluetooth
                            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // enable() returns before the adapter is on; the STATE_ON broadcast
                            // finishes the sort.
                            bluetoothAdapter.enable();
                            sortByNearOnBTEnablement = true;        // we'll wait for an on notification and then  create the stop details and resort.
                        }
                    })
                    .setNegativeButton(S.LABEL_NO(), new DialogInterface.OnClickListener() {
                        // Declining leaves the order and the menu as they were, apart from the
                        // menu closing below.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            setup_complete = true;
        }
        if (setup_complete) {
            // Highlights the distance button in black, like the other sort selections.
            setSortButtonsColor(v, getResources().getColor(R.color.black));

            currentOrderType = Order.ByDistance;

            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    // GPS tours spin the update icon while the pause below runs.
                    if (isGPSTour) {
                        findViewById(R.id.update_icon).startAnimation(rotateAnimation);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // short pause for GPS tours while the rotator animates
                    if (isGPSTour) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Stops the update icon spinning now the pause is over.
                    findViewById(R.id.update_icon).setAnimation(null);
                    // The list the views are handed is sorted here, on the UI thread that reads it.
                    createOrUpdateStopDetails();
                    Collections.sort(stopDetailsList, Order.ByDistance);
                    // Listeners get only the stops Order.ByDistance accepts: every stop in a GPS
                    // tour, and in a beacon tour only those at distance 0.
                    notifySortListeners();
                    scheduleSortRefresh();

                    // Beacon tours already closed the menu when the button was pressed.
                    if (isGPSTour)
                        showHideSortMenu(false);
                    super.onPostExecute(result);
                }
            }).execute();
        }


        // Closes the menu for beacon tours at once, even while the Bluetooth dialog is showing.
        if (isBeaconTour)
            showHideSortMenu(false);
   }

    /**
     * Fills the given list off the UI thread for updateLists: one entry per tour stop found in
     * Datastore with text in the current language, numbered in tour order. Stops skipped do not
     * use up an ordinal, so stops 7, 8, 9 with 8 missing give 7 ordinal 0 and 9 ordinal 1.
     * Distances here come from getDistanceToStopInKM whatever the tour type.
     */
    private void createStopsTable(ArrayList<StopDetails> stopDetailsList) {
        final Map<Long, Collection<Beacon>> beaconGroups = TourData.createStopToBeaconMap();

        // create a table of long stop ids with their distance.
        int idx = 0;
        for (Long stopId : tour.stops) {
            final Stop stop = Datastore.getStopById(stopId);
            if (stop != null && Util.byLanguage(stop.i18n) != null) {
                // find out if the stop has an associated beacon (for beacon tours)
                final Collection<Beacon> beaconGroup = beaconGroups.get(stopId);
                // Stops without beacons get an empty collection, so loops over beacons need no
                // null check.
                final Collection<Beacon> beacons = beaconGroup == null ? Collections.<Beacon>emptyList() : beaconGroup;

                GeoUtil.Coordinate gpsCoordinate = getCoordinateFromStopLocation(stop.location);
                double distance = getDistanceToStopInKM(gpsCoordinate);
                stopDetailsList.add(new StopDetails(idx++, stopId, distance, stop.code, Util.byLanguage(stop.i18n).title, isGPSTour, stop.location, beacons));
            }
        }
    }

    /**
     * An empty filter keeps every stop; otherwise only stops whose ids the full-text query returns
     * are kept, in their existing order.
     */
    private void filterStops(ArrayList<StopDetails> stopDetailsList, String filter) {
        // get list of filtered stops
        if (filter.length() != 0) {
            final List<Long> filteredStops = Datastore.lazyTextQuery(filter, SearchDb.ensureStopFts(this));

            // filter list of stops to just the filtered ones
            final Set<Long> filterSet = new HashSet<>(filteredStops.size());
            for (Long filteredStopId : filteredStops) {
                filterSet.add(filteredStopId);
            }

            // remove stops from the stopDetails which are not in the filter list
            final Iterator<StopDetails> iterator = stopDetailsList.iterator();
            while (iterator.hasNext()) {
                final StopDetails stopDetails = iterator.next();
                if (!filterSet.contains(stopDetails.stopId))
                    iterator.remove();
            }
        }
    }

    /**
     * Rebuilds the stop list from scratch in the background, using the order and filter captured
     * now, so later changes start a new task rather than alter this one. The result replaces
     * stopDetailsList and goes to the listeners without the Order.apply filtering that
     * notifySortListeners applies.
     */
    private void updateLists() {
        if (task != null)
            task.cancel(false);
        final Order orderType = currentOrderType;
        final String filter = this.filter;
        // A fresh list per task, so a cancelled task never touches the list the views hold.
        final ArrayList<StopDetails> stopDetailsList = new ArrayList<>();
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Cancellation is checked between the steps so a superseded task stops early.
                if (!isCancelled()) {
                    createStopsTable(stopDetailsList);
                    if (!isCancelled()) {
                        filterStops(stopDetailsList, filter);
                        if (!isCancelled())
                            Collections.sort(stopDetailsList, orderType);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isCancelled()) {
                    // Clears the field only if no newer task has replaced it.
                    if (task == this)
                       task = null;
                    TourActivity.this.stopDetailsList = stopDetailsList;
                    updateSortListeners(stopDetailsList, orderType);
                    // Any open sort menu is closed once the new list is in place.
                    showHideSortMenu(false);

                    // An empty result with a non-empty filter shows the no-results overlay; any
                    // other result hides the loading overlay.
                    if (stopDetailsList.size() == 0 && filter.length() > 0)
                        showNoSearchResults();
                    else
                        hideSearchOverlay();
                }
            }

            @Override
            protected void onCancelled(Void result) {
            }
        };
        task.execute();
    }

    /**
     * Gives listeners a copy holding only the stops the current order's apply accepts; in a beacon
     * tour under ByDistance that drops stops with no recent beacon, while the other orders keep
     * all.
     */
    private void notifySortListeners() {
        // perform a copy filtered by the current order type
        final List<StopDetails> filteredStopDetailsList = Lists.newArrayList(Iterables.filter(stopDetailsList, currentOrderType));

        // inform the listeners with the new list
        for (SortListener sl : sortListeners)
            sl.sortList(filteredStopDetailsList, currentOrderType);
    }

    /**
     * Beacon tours only ever get 0 (a beacon of this stop was seen recently) or INVALID_DISTANCE.
     * GPS tours get kilometres, or INVALID_DISTANCE when either coordinate is unknown.
     */
    private void updateDistanceToStop(StopDetails stopDetail) {
        // Starts unknown; a tour that is neither GPS nor beacon keeps this value.
        double distance = INVALID_DISTANCE;

        if (isGPSTour) {
            GeoUtil.Coordinate gpsCoordinate = getCoordinateFromStopLocation(stopDetail.location);
            distance = getDistanceToStopInKM(gpsCoordinate);
        } else if (isBeaconTour) {
            // One recently seen beacon is enough; stale records met on the way are removed from
            // beaconDistances, so the map shrinks as beacons go out of range.
            for (Beacon b : stopDetail.beacons) {
                String beaconIdentifier = beaconIdentifier(b);
                BeaconDistance distanceRecord = beaconDistances.get(beaconIdentifier);
                if (distanceRecord != null) {
                    // Example: a beacon last seen at 100000 ms counts as near until the clock
                    // passes 110000 ms.
                    if (distanceRecord.timestamp + BEACON_CLEANUP_TIMEOUT > System.currentTimeMillis()) {
                        distance = 0;
                        break;  // found a beacon for this stop that has been seen recently, don't bother looking at the other beacon for this stop
                    } else
                        beaconDistances.remove(beaconIdentifier);
                }
            }
        }
        stopDetail.distance = distance;
    }

    /**
     * The first call builds the list like createStopsTable but with live distances from
     * updateDistanceToStop; later calls only refresh each entry's distance. In both cases the list
     * is then sorted in place by currentOrderType. Synchronized on the activity, like
     * sortStopDetailsListAndUpdateView and the refreshTask blocks.
     */
    private synchronized void createOrUpdateStopDetails() {
        if (stopDetailsList == null) {
            stopDetailsList = new ArrayList<>();

            int idx = 0;
            final Map<Long, Collection<Beacon>> beaconGroups = TourData.createStopToBeaconMap();
            for (Long stopId : tour.stops) {
                final Stop stop = Datastore.getStopById(stopId);
                if (stop != null && Util.byLanguage(stop.i18n) != null) {
                    // find out if the stop has an associated beacon (for beacon tours)
                    final Collection<Beacon> beaconGroup = beaconGroups.get(stopId);
                    final Collection<Beacon> beacons = beaconGroup == null ? Collections.<Beacon>emptyList() : beaconGroup;
                    // Distance 0 is a placeholder that updateDistanceToStop overwrites before the
                    // entry is added.
                    StopDetails stopDetails = new StopDetails(idx++, stopId, 0, stop.code, Util.byLanguage(stop.i18n).title, isGPSTour, stop.location, beacons);
                    updateDistanceToStop(stopDetails);
                    stopDetailsList.add(stopDetails);
                }
            }
        } else {
            for (StopDetails stopDetail : stopDetailsList) {
                updateDistanceToStop(stopDetail);
            }
        }
        // Sorting in place keeps the same list object that the views were handed in onCreate.
        Collections.sort(stopDetailsList, currentOrderType);
    }

    /**
     * Hands the same list to every view without filtering.
     */
    private void updateSortListeners(List<StopDetails> stopDetailsList, Order currentOrderType) {
        for (SortListener sl : sortListeners)
            sl.sortList(stopDetailsList, currentOrderType);
    }

    /**
     * Location.distanceTo gives metres as a float, divided here into kilometres: 1234 m gives
     * 1.234. A null user or stop coordinate gives INVALID_DISTANCE.
     */
    private double getDistanceToStopInKM(GeoUtil.Coordinate gpsCoordinate) {
        double distance;
        if ((userLocation != null) && (gpsCoordinate != null)) {
            Location userLoc = new Location("user location");
            userLoc.setLatitude(userLocation.latitude);
            userLoc.setLongitude(userLocation.longitude);

            Location stopLoc = new Location("stop");
            stopLoc.setLatitude(gpsCoordinate.latitude);
            stopLoc.setLongitude(gpsCoordinate.longitude);

            distance = userLoc.distanceTo(stopLoc) / 1000.0f; // in KM

        } else
            distance = INVALID_DISTANCE;

        return distance;
    }

    /**
     * Groups 2 and 3 of MapUtil.reLocation are read as latitude and longitude. A missing location,
     * or one that does not match, gives null, which makes the distance INVALID_DISTANCE.
     */
    private GeoUtil.Coordinate getCoordinateFromStopLocation(String stopLocation) {
        GeoUtil.Coordinate gpsCoordinate = null;
        if (stopLocation == null)
            return null;
        final Matcher m = MapUtil.reLocation.matcher(stopLocation);
        if (m.matches())
            gpsCoordinate = new GeoUtil.Coordinate(
                    Double.parseDouble(m.group(2)),
                    Double.parseDouble(m.group(3))
            );
        return gpsCoordinate;
    }

    /**
     * Only beacon tours change search visibility; when hiding, the soft keyboard is closed first
     * if a view has focus.
     */
    private void updateSearchVisibility(boolean showSearch) {
        if (isBeaconTour) {
            if (!showSearch && getCurrentFocus() != null) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            for (SearchBar searchBar : searchBars)
                searchBar.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The distance button needs the Bluetooth check in onSortByDistancePressed; the other sort
     * buttons go straight to a rebuild.
     */
    public void onSortMenuItemSelected(View v) {
        if (v.getId() == R.id.sort_by_distance_button) {
            onSortByDistancePressed(v);
            // The order stays the same while the Bluetooth dialog asks, and search with it.
            updateSearchVisibility(currentOrderType != Order.ByDistance);
        } else {
            // Other sort buttons carry their order name as the view tag, read back with
            // Order.fromString.
            sortStopDetailsListAndUpdateView(v, Order.fromString(v.getTag().toString()));
            updateSearchVisibility(true);
        }
    }

    /**
     * Sets the order, highlights its button and closes the menu without touching the list.
     */
    private void updateSortMenu(View v, Order orderType) {
        currentOrderType = orderType;
        setSortButtonsColor(v, getResources().getColor(R.color.black));
        showHideSortMenu(false);
    }

    /**
     * Stops the periodic refresh, then switches order and starts an updateLists rebuild; callers
     * that stay in distance order call scheduleSortRefresh afterwards to resume it.
     */
    private synchronized void sortStopDetailsListAndUpdateView(View v, Order orderType) {
        cancelSortRefresh();
        updateSortMenu(v, orderType);
        updateLists();
    }

    /**
     * The fix goes through GeoUtil.debugCoordinate before it is stored as the user position.
     */
    @Override
    public void onLocationUpdate(Location location) {
        userLocation = GeoUtil.debugCoordinate(new GeoUtil.Coordinate(location.getLatitude(), location.getLongitude()));
        onLocationUpdate();
    }

    private void onLocationUpdate() {
        // Every fix rebuilds the list so GPS distances and order follow the user.
        updateLists();
        showUpdateIcon(true);
    }

    private void showUpdateIcon(boolean show) {
        findViewById(R.id.update_icon).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the overlay in loading state: spinner visible, image invisible but still taking its
     * space.
     */
    private void animateSearchOverlay() {
        if (searchOverlay != null) {
            searchOverlay.setVisibility(View.VISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.VISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.INVISIBLE);
            ((TextView)searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_LOADING_RESULTS());
        }
    }

    /**
     * Shows the overlay in no-results state: spinner invisible, image visible.
     */
    private void showNoSearchResults() {
        if (searchOverlay != null) {
            searchOverlay.setVisibility(View.VISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_progress).setVisibility(View.INVISIBLE);
            searchOverlay.findViewById(R.id.search_overlay_image).setVisibility(View.VISIBLE);
            ((TextView)searchOverlay.findViewById(R.id.search_overlay_title)).setText(S.SEARCH_SORRY_NO_RESULTS_TITLE());
        }
    }

    private void hideSearchOverlay() {
        if (searchOverlay != null)
            searchOverlay.setVisibility(View.GONE);
    }

    // ----------------------------------------------------------------------------------------
    //
    // SearchBar.Listener
    //
    // ----------------------------------------------------------------------------------------
    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        // Copies the text into the other bars; should that echo come back here with the same text,
        // the equality check below starts no second search.
        for (SearchBar sb : searchBars)
            if (sb != searchBar)
                sb.setText(text);

        if (!filter.equals(text)) {
            filter = text;

            // signal to listeners that something is up
            updateSortListeners(new ArrayList<StopDetails>(), currentOrderType);

            // The loading overlay stays until the updateLists result hides it or switches it to no
            // results.
            animateSearchOverlay();
            updateLists();
        }
    }

    // ----------------------------------------------------------------------------------------
    //
    // IBeaconConsumer
    //
    // ----------------------------------------------------------------------------------------
    private class BeaconDistance {
        /**
         * Accuracy reported for this beacon at its last ranging.
         */
        public double distance;
        /**
         * Clock time in ms of the last sighting; updateDistanceToStop compares it against
         * BEACON_CLEANUP_TIMEOUT.
         */
        public long timestamp;
    }

    /**
     * Written by the range notifier and read and pruned by updateDistanceToStop, hence the
     * synchronized map; keyed by the string from beaconIdentifier.
     */
    private Map<String, BeaconDistance> beaconDistances = Collections.synchronizedMap(new HashMap<String, BeaconDistance>());
    /**
     * No uuid, major or minor is given, so the region is not narrowed by any of them.
     */
    private Region beaconRegion = new Region("autour", null, null, null);

    /**
     * Both overloads build the same uuid-major-minor key, so a ranged IBeacon and a configured
     * Beacon meet in beaconDistances: uuid U, major 1, minor 2 gives U-1-2. Locale.US keeps the
     * digits ASCII.
     */
    private static String beaconIdentifier(IBeacon beacon) {
        return String.format(Locale.US, "%s-%d-%d", beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor());
    }

    private static String beaconIdentifier(Beacon beacon) {
        return String.format(Locale.US, "%s-%d-%d", beacon.proximityUUID, beacon.major, beacon.minor);
    }

    /**
     * Runs once the bind completes: sets a 1000 ms wait between foreground scans, then starts
     * ranging beaconRegion. Each callback creates or refreshes one record per beacon seen; records
     * are removed only in updateDistanceToStop.
     */
    @Override
    public void onIBeaconServiceConnect() {
        beaconManager.setForegroundBetweenScanPeriod(1000);
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> beacons, Region region) {
                for (IBeacon iBeacon : beacons) {
                    BeaconDistance distance = beaconDistances.get(beaconIdentifier(iBeacon));
                    if (distance == null) {
                        distance = new BeaconDistance();
                        beaconDistances.put(beaconIdentifier(iBeacon), distance);
                    }

                    distance.distance = iBeacon.getAccuracy();
                    distance.timestamp = System.currentTimeMillis();
                }
            }
        });
        try {
            beaconManager.startRangingBeaconsInRegion(beaconRegion);
        } catch (RemoteException e) {
            Log.e("TourActivity", "Could not range beacons", e);
        }
    }


    /**
     * Receives a list to show together with the order it is in; during a search the views are
     * given an empty list first to clear them.
     */
    public static interface SortListener {

        public void sortList(List<StopDetails> stopDetails, Order order);
    }

    /**
     * Single-column view whose rows use ListType.GPS_OR_BEACON_TOUR in distance order and
     * ListType.TOUR otherwise.
     */
    private class StopListView extends StopBaseView {

        public StopListView(Context context, List<StopDetails> stopDetails) {
            super(context, stopDetails);
            // Top padding removed; phones get twice the bottom padding, tablets keep theirs.
            grid.setPadding(grid.getPaddingLeft(), 0, grid.getPaddingRight(), Platform.isTabletDevice(getContext()) ? grid.getPaddingBottom() : 2 * grid.getPaddingBottom());
        }

        @Override
        public int getGridCount() {
            return 1;
        }

        @Override
        public View getGridView(StopDetails stopDetails) {
            final ListItemView listView = new ListItemView(getContext(), currentOrderType == Order.ByDistance ? ListItemView.ListType.GPS_OR_BEACON_TOUR : ListItemView.ListType.TOUR);
            listView.setStop(stopDetails);
            return listView;
        }

        /**
         * Reused rows are switched to the current list type before they redraw.
         */
        @Override
        public void updateGridView(View view) {
            ListItemView listView = (ListItemView) view;
            listView.setListType(currentOrderType == Order.ByDistance ? ListItemView.ListType.GPS_OR_BEACON_TOUR : ListItemView.ListType.TOUR);
            listView.updateUI();
        }

    }

    /**
     * Grid of stop cells, three columns on tablets and two on phones, each cell built from the
     * stop fetched from Datastore.
     */
    private class StopSalonView extends StopBaseView {

        public StopSalonView(Context context, List<StopDetails> stopDetails) {
            super(context, stopDetails);
        }

        @Override
        public int getGridCount() {
            return Platform.isTabletDevice(getContext()) ? 3 : 2;
        }

        @Override
        public View getGridView(StopDetails stopDetails) {
            return new StopGridView(getContext(), Datastore.getStopById(stopDetails.stopId));
        }
    }

    /**
     * Sizes itself to its first child, the inflated layout, and places the search overlay, when
     * present, below the header bars plus the tallest search bar and above the footer when that is
     * visible.
     */
    private class TourRootView extends ViewGroup {

        public TourRootView(Context context) {
            super(context);
        }

        @Override
        public boolean shouldDelayChildPressedState() {
            // Not a scrolling container, so children show their pressed state at once.
            return false;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildAt(0);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            // The overlay is not measured here; onLayout measures it with exact sizes.
            setMeasuredDimension(child.getMeasuredWidth(), child.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;

            getChildAt(0).layout(0, 0, width, height);

            if (searchOverlay != null) {
                int searchHeight = 0;
                for (SearchBar searchBar : searchBars)
                    if (searchBar.getHeight() > searchHeight)
                        searchHeight = searchBar.getHeight();

                // place the search overlay between the header bars and the footer
                top = searchHeight;
                top += findViewById(R.id.tour_toolbar_layout).getHeight();
                top += findViewById(R.id.tour_title_layout).getHeight();
                // Example: in an 1800 px tall view with a 120 px search bar, 150 px toolbar and
                // 100 px title, the overlay starts at 370 px and, with a visible 140 px footer, is
                // 1290 px tall.
                height -= top;
                final View footer = findViewById(R.id.footer);
                if (footer.getVisibility() == View.VISIBLE)
                    height -= footer.getHeight();
                searchOverlay.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                searchOverlay.layout(0, top, width, top + height);
            }
        }
    }

    /**
     * Mutable record of one shown stop: ordinal is its place among the tour's shown stops, and
     * distance is rewritten in place by updateDistanceToStop.
     */
    public static class StopDetails {
        public StopDetails(int _Ordinal, long _StopId, double _Distance, String _Code, String _Name, boolean isGPSTour, String _location, Collection<Beacon> _beacons) {
            ordinal = _Ordinal;
            stopId = _StopId;
            distance = _Distance;
            code = _Code;
            name = _Name;
            beacons = _beacons;
            location = _location;
            this.isGPSTour = isGPSTour;
        }

        public int ordinal;
        public long stopId;
        public double distance;
        public String code;
        public String name;
        public Collection<Beacon> beacons;
        public String location;
        /**
         * Copied into every stop so the Order comparators and filter can tell GPS tours apart
         * without reaching the activity.
         */
        public boolean isGPSTour;
    }

    /**
     * Each constant is both the comparator for its sort and the filter notifySortListeners
     * applies; the constant names double as the saved preference value and the sort button tags.
     */
    public enum Order implements Predicate<StopDetails>, Comparator<StopDetails> {
        /**
         * Nearer first, e.g. 0.5 against 1.2 gives -1; equal distances, including two
         * INVALID_DISTANCE stops, are settled by the fallbacks below.
         */
        ByDistance {
            @Override
            public int compare(StopDetails stopDetail1, StopDetails stopDetail2) {
                int dif;
                if (stopDetail1.distance == stopDetail2.distance) {
                    // Equal distances: GPS stops fall back to code and then name,
                    // other stops to their order in the tour.
                    if (stopDetail1.isGPSTour) {
                        dif = ByCode.compare(stopDetail1, stopDetail2);
                        if (dif == 0)
                            dif = ByName.compare(stopDetail1, stopDetail2);

                    } else
                        dif = ByStop.compare(stopDetail1, stopDetail2);
                } else {
                    if (stopDetail1.distance > stopDetail2.distance) {
                        dif = 1;
                    } else {
                        dif = -1;
                    }
                }
                return dif;
            }

            @Override
            public boolean apply(StopDetails stopDetail) {
                boolean hasDistance = (stopDetail != null) && (stopDetail.distance != TourActivity.INVALID_DISTANCE);

                // GPS tours keep every stop; other tours keep only stops with a known distance.
                return stopDetail.isGPSTour || hasDistance;

            }
        },
        /**
         * Numeric code order; a code that is not a whole number counts as Integer.MAX_VALUE, so
         * code 12 comes before code 3A.
         */
        ByCode {
            @Override
            public int compare(StopDetails stopDetail1, StopDetails stopDetail2) {
                int code1 = Integer.MAX_VALUE;
                int code2 = Integer.MAX_VALUE;

                try {
                    code1 = Integer.valueOf(stopDetail1.code);
                } catch (NumberFormatException e) {
                }

                try {
                    code2 = Integer.valueOf(stopDetail2.code);
                } catch (NumberFormatException e) {
                }
                return code1 - code2;


            }

            @Override
            public boolean apply(StopDetails stopDetail) {
                return true;
            }
        },
        /**
         * Plain String order of stop titles, so it is case-sensitive.
         */
        ByName {
            @Override
            public int compare(StopDetails stopDetail1, StopDetails stopDetail2) {
                return stopDetail1.name.compareTo(stopDetail2.name);
            }

            @Override
            public boolean apply(StopDetails stopDetail) {
                return true;
            }
        },
        /**
         * Tour order, by the ordinal given when the stop list was built.
         */
        ByStop {
            @Override
            public int compare(StopDetails stopDetail1, StopDetails stopDetail2) {
                return stopDetail1.ordinal > stopDetail2.ordinal ? 1 : -1;
            }

            @Override
            public boolean apply(StopDetails stopDetail) {
                return true;
            }
        };

        /**
         * Case-insensitive match on the constant name; null or an unknown string gives null.
         */
        public static Order fromString(String str) {
            if (str != null)
                for (Order order : Order.values())
                    if (str.equalsIgnoreCase(order.toString()))
                        return order;
            return null;
        }
    }

}
