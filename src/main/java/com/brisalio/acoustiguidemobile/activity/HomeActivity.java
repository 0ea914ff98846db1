package com.brisalio.acoustiguidemobile.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.AMConfig.FontSizes;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.loader.AGMLanguageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.acoustiguidemobile.views.TourCardCoverView;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.util.Accessibility;
import com.brisalio.util.Animations;
import com.brisalio.util.Platform;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.widget.CheckableImageView;
import com.brisalio.widget.InfiniteSpinner;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The home screen shows the tour carousel with its page dots, a slide-out menu, and up to three
 * navigation buttons.
 */
public class HomeActivity extends MainActivity implements InfiniteSpinner.Delegate, InfiniteSpinner.SpinnerAccessibilityDelegate {
    // Menu items of the home menu. Set in initMenuItems, in the onCreate function
    private Menu menu;
    // Tells us if any slide out menu items were found.
    protected boolean menuHasItems;
    // The layout that holds the paging dots used to show which tour is selected.
    private LinearLayout pager;
    /** True while the menu is being retracted by hideMenu(), false otherwise. */
    private boolean startHideMenu = false;
    // List of tours available
    protected List<Tour> tours;
    // Slide up menu button
    ImageButton imageMenuButton;
    // Navigation buttons between Keypad, Map, and Camera. A button with a null tag is hidden, otherwise visible
    ImageButton[] navigationButtons;

    /**
     * The whole screen is built in rebuildView, which is also called again when the text size
     * changes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rebuildView();
    }

    /** Builds view and related attributes for current language. */
    private void rebuildView() {

        boolean newTextSizeEnabled = AMConfig.isMedTextEnabled() || AMConfig.isLargeTextEnabled(); // function taken from AMConfig to indicate if either med or large fonts are enabled
        // A stored MEDIUM or LARGE preference is reset to SMALL once no larger size is enabled, so
        // the scale and the label highlight agree.
        if (!newTextSizeEnabled && getFontSize() != AMConfig.FontSizes.SMALL) {
            // Larger text sizes are not enabled, so force small
            setFontSize(AMConfig.FontSizes.SMALL);
        }

        // Get scaling and update resources
        Configuration config = getResources().getConfiguration();
        // The scale is set before setContentView, so the layout inflated next is built at the
        // chosen font size.
        config.fontScale = getFontSize().getScale();
        getResources().updateConfiguration(null, null);

        // Replacing the content view discards every earlier view. That is why the menu, spinner,
        // pager and navigation buttons are all looked up again below.
        setContentView(R.layout.layout_home);

        // Assign layout values, based on if they are enabled
        // Determine and display the menu items, if menu is displayed
        rebuildMenu();

        // Layout the tour spinner and its pagination
        rebuildSpinner();
    }

    /** Builds up the menu button, the menu items and the navigation buttons. */
    private void rebuildMenu() {
        TextView menuText = (TextView) findViewById(R.id.navbar_text);
        menuText.setText(S.LABEL_MENU().toUpperCase());

        // get menu button
        this.imageMenuButton = (ImageButton) this.findViewById(R.id.menuBtn);

        this.initMenuItems();

        // Is assigned to the menu items and the dismiss of the menu options
        ViewGroup menu_list = (ViewGroup) this.findViewById(R.id.menu_list);
        // Only the items read from menu.json count here. The built-in sections below may still
        // turn this on.
        this.menuHasItems = (menu_list.getChildCount() > 0);
        View lastItemDivider = null;

        if (this.menuHasItems) {
            // The last inflated menu item's second child is treated as its divider. It is hidden
            // so the final entry has no trailing line.
            lastItemDivider = ((ViewGroup) menu_list.getChildAt(menu_list.getChildCount() - 1)).getChildAt(1);
        }

        if (lastItemDivider != null) {
            lastItemDivider.setVisibility(View.GONE);
        }

        if (AMConfig.areFavouritesEnabled()) {
            this.menuHasItems = true;

            TristanTextView favourites = (TristanTextView) this.findViewById(R.id.Favourites);
            favourites.setVisibility(View.VISIBLE);
            favourites.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onFavourites(v);
                }
            });
            if (StringUtils.isLocaleRightToLeft()) {
                favourites.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            // Each section reveals the divider left by the section before it, then records its own
            // divider as the new last one. A divider only shows when another section sits below
            // it, so the bottom-most visible section never shows its own.
            if (lastItemDivider != null) {
                lastItemDivider.setVisibility(View.VISIBLE);
            }
            lastItemDivider = this.findViewById(R.id.favouritesDivider);
        }

        if (AMConfig.isRegisterEnabled()) {
            this.menuHasItems = true;

            TristanTextView register = (TristanTextView) this.findViewById(R.id.Register);
            register.setVisibility(View.VISIBLE);
            register.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onRegister(v);
                }
            });
            if (StringUtils.isLocaleRightToLeft()) {
                register.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            if (lastItemDivider != null) {
                lastItemDivider.setVisibility(View.VISIBLE);
            }
            lastItemDivider = this.findViewById(R.id.registerDivider);
        }

        if (AMConfig.isAboutEnabled()) {
            this.menuHasItems = true;

            TristanTextView about = (TristanTextView) this.findViewById(R.id.About);
            about.setVisibility(View.VISIBLE);
            about.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.onAbout(v);
                }
            });
            if (StringUtils.isLocaleRightToLeft()) {
                about.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            if (lastItemDivider != null) {
                lastItemDivider.setVisibility(View.VISIBLE);
            }
            lastItemDivider = this.findViewById(R.id.aboutDivider);
        }

        if (this.menuHasItems) {
            // Once the slide-out items, favourites, register or about are present, the major
            // divider becomes the pending one. It is shown only if language or text size follow
            // below.
            lastItemDivider = this.findViewById(R.id.majorDivider);
        }

        // Process our language layout, if applicable
        boolean manyLanguages = (this.supportedLanguages().size() > 1);
        // The language option appears only when more than one configured language is supported on
        // this device.
        if (manyLanguages) {
            this.menuHasItems = true;

            TristanTextView changeLanguage = (TristanTextView) this.findViewById(R.id.changeLanguage);
            changeLanguage.setVisibility(View.VISIBLE);
            changeLanguage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.this.changeLanguage(v);
                }
            });
            if (StringUtils.isLocaleRightToLeft()) {
                changeLanguage.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            if (lastItemDivider != null) {
                lastItemDivider.setVisibility(View.VISIBLE);
            }
            lastItemDivider = this.findViewById(R.id.languageDivider);
        }

        // Show the textSize change layout, if applicable
        boolean changeFontSizeEnabled = AMConfig.isMedTextEnabled() || AMConfig.isLargeTextEnabled();
        if (changeFontSizeEnabled) {
            this.menuHasItems = true;

            View toggleTextSizeLayout = this.findViewById(R.id.textSize);
            toggleTextSizeLayout.setVisibility(View.VISIBLE);
            // this will reverse the layout from left to right if the language is right to left
            reverseLayoutIfRTL((LinearLayout) toggleTextSizeLayout);

            // Each larger size button is hidden when that size is not enabled. The small button
            // always stays.
            if (!AMConfig.isMedTextEnabled()) {
                this.findViewById(R.id.medium_text_size_button).setVisibility(View.GONE);
            }
            if (!AMConfig.isLargeTextEnabled()) {
                this.findViewById(R.id.large_text_size_button).setVisibility(View.GONE);
            }

            // Highlights the button of the current size in the darker color.
            this.setTextSizeLabelColors();

            // aligns the label to the right for right to left languages
            if (StringUtils.isLocaleRightToLeft()) {
                TristanTextView textSizeLabel = (TristanTextView) this.findViewById(R.id.textSizeLabel);
                textSizeLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
            if (lastItemDivider != null) {
                lastItemDivider.setVisibility(View.VISIBLE);
            }
            lastItemDivider = this.findViewById(R.id.textSizeDivider);
        }

        // With no items, onMenu opens the About page instead of the menu, so the button shows the
        // info icon.
        if (this.menuHasItems) {
            // Show that there are menu items as an option
            this.imageMenuButton.setImageResource(R.drawable.selector_menu_button);
        } else {
            // There are no menu items so the menu button becomes "about"
            this.imageMenuButton.setImageResource(R.drawable.selector_info_button);
        }

        // Setup navigation buttons, based on the available features
        this.navigationButtons = HomeActivity.configureNavigationButtons(this.getResources(), this.findViewById(R.id.navigationBtn0),
                this.findViewById(R.id.navigationBtn1), this.findViewById(R.id.navigationBtn2));
        this.showNavigationButtons();

    }

    /** Rebuilds the tour spinner (carousel) and its pagination dots. */
    private void rebuildSpinner() {

        // Sort tours, now that tour data is available
        this.tours = this.sortedTours(Datastore.getTourIds());

        AMConfig.TourCardTypes tourCardType = AMConfig.TourCardTypes.fromString(AMConfig.getTourCardType());

        // Process pagination
        this.pager = (LinearLayout) findViewById(R.id.pager);
        int buttomMargin = 0;
        switch (tourCardType) {
            case FULL_SCREEN:
                buttomMargin = (int) this.getResources().getDimension(R.dimen.tour_card_full_screen_pager_buttom_margin);
                break;
            case POSTER_WITH_BANNER:
                buttomMargin = (int) this.getResources().getDimension(R.dimen.tour_card_poster_with_banner_pager_buttom_margin);
                break;
            case POSTER_WITHOUT_BANNER:
                buttomMargin = (int) this.getResources().getDimension(R.dimen.tour_card_poster_without_banner_pager_buttom_margin);
                break;
        }
        ((RelativeLayout.LayoutParams) this.pager.getLayoutParams()).bottomMargin = buttomMargin;

        // Only full-screen cards get a backing behind the dots.
        if (tourCardType == AMConfig.TourCardTypes.FULL_SCREEN) {
            this.pager.setBackgroundResource(R.drawable.tour_full_screen_pagination_bg);
        }
        // Old dots are cleared first, so a rebuild does not add a second set.
        this.pager.removeAllViews();

        int pagination_margin = getResources().getDimensionPixelSize(R.dimen.pagination_padding);
        for (int i = 0; i < this.tours.size(); i++) {
            CheckableImageView box = new CheckableImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            box.setLayoutParams(params);
            box.setImageResource(tourCardType == AMConfig.TourCardTypes.FULL_SCREEN ? R.drawable.selector_tour_card_full_screen_pagination : R.drawable.selector_pagination);
            box.setScaleType(ImageView.ScaleType.CENTER);
            // The first and last dots get double outer padding. With a pagination padding of 4px,
            // the first dot has 8 left and 4 right. With a single tour, the only dot has 8 on both
            // sides.
            box.setPadding(i == 0 ? pagination_margin * 2 : pagination_margin, 0, i == this.tours.size() - 1 ? pagination_margin * 2 : pagination_margin, 0);
            this.pager.addView(box);
        }
        // The dots are hidden when there are zero tours or just one.
        this.pager.setVisibility(this.tours.size() > 1 ? View.VISIBLE : View.GONE);

        final InfiniteSpinner spinner = (InfiniteSpinner)
                findViewById(R.id.spinner);

        spinner.setConfig(new InfiniteSpinner.Config() {
            private float getRatioByCoverType(AMConfig.TourCardTypes type) {
                float ratio = 1;
                switch (tourCardType) {
                    case FULL_SCREEN:
                        ratio = 1.0F;
                        break;
                    case POSTER_WITH_BANNER:
                        // With base and pbase of 1, getFraction returns the configured fraction
                        // unchanged.
                        ratio = HomeActivity.this.getResources().getFraction(R.fraction.poster_with_banner_cover_scale_ratio, 1, 1);
                        break;
                    case POSTER_WITHOUT_BANNER:
                        ratio = HomeActivity.this.getResources().getFraction(R.fraction.poster_without_banner_cover_scale_ratio, 1, 1);
                        break;
                }
                return ratio;
            }

            @Override
            public int extraViewsToPreload(InfiniteSpinner spinner) {
                // Asks the spinner to prepare one view beyond those on screen.
                return 1;
            }

            @Override
            public boolean shouldScroll(InfiniteSpinner spinner) {
                // A single tour neither scrolls nor repeats in the carousel.
                return HomeActivity.this.tours.size() > 1;
            }

            @Override
            public boolean shouldRepeatItems(InfiniteSpinner spinner) {
                return HomeActivity.this.tours.size() > 1;
            }

            @Override
            public int getViewWidthMeasureSpec(InfiniteSpinner spinner, int parentWidth, int index, View view) {
                float ratio = getRatioByCoverType(tourCardType);
                // The card may be at most the parent width times the cover ratio. For example,
                // 1080px at a ratio of 0.8 allows up to 864px.
                return MeasureSpec.makeMeasureSpec((int)(parentWidth * ratio), MeasureSpec.AT_MOST);
            }

        });

        spinner.setDelegate(this);
        spinner.setSpinnerAccessibilityDelegate(this);

    }

    @Override
    protected void onPause() {
        // Forces the state hideMenu's retract callback would have reached, in case that callback
        // has not run by the time the activity pauses.
        if (this.startHideMenu) {
            findViewById(R.id.menu_layout).setVisibility(View.GONE);
            findViewById(R.id.menu_dismiss).setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clear the current tour, so tour related menu items will default to the first tour
        TourData.currentTour = null;
        super.onResume();
    }

    /** Loads the tours with the given ids that have data for the current language, sorted by their tagged ordinal.
     * @param allTourIds the list of tour ids to load.
     * @return the sorted list of tours.*/
    private List<Tour> sortedTours(List<Long> allTourIds) {
        List<Tour> sortedTours = new ArrayList<Tour>();
        // Tours that are missing or have no data for the current language are skipped.
        for (long tourid : allTourIds) {
            Tour tour = Datastore.getTour(tourid);
            if (tour != null) {
                Tour.TourByLanguage i18n = Util.byLanguage(tour.i18n);
                if (i18n != null) {
                    sortedTours.add(tour);
                }
            }
        }

        // The order of this list is the spinner order and the pager dot order.
        Collections.sort(sortedTours, new Datastore.TaggedOrdinalComparator());

        return sortedTours;
    }

    /** Initializes the menu items from the menu JSON file. */
    protected void initMenuItems() {
        File menuFile = Datastore.getFile("assets/json/menu.json");
        try {
            // Any failure reading or mapping the file leaves an empty Menu, so the home screen
            // shows no custom items.
            this.menu = Model.objectmapper.readValue(menuFile, Menu.class);
        }
        catch (Exception e) {
            e.printStackTrace();
            this.menu = new Menu();
        }

        ViewGroup menu_list = (ViewGroup) this.findViewById(R.id.menu_list);
        menu_list.removeAllViews();

        // A menu without an items list adds nothing.
        if (this.menu.items != null) {
            for (MenuItem mi : this.menu.items) {
                MenuByLanguage i18n = Util.byLanguage(mi.i18n);
                // Items with no entry for the current language are left out.
                if (i18n != null) {
                    final String title = i18n.label;

                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View menuItem = inflater.inflate(R.layout.home_menu_item, null);

                    TristanTextView menu_title = (TristanTextView) menuItem.findViewById(R.id.home_menu_title);
                    menu_title.setText(title);
                    if (StringUtils.isLocaleRightToLeft()) {
                        menu_title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    }


                    // Parse the url for action item, use if HTML related.
                    try {
                        // Only actions whose host is "html" get a click handler. Any other item,
                        // or one whose parse throws, is still listed but does nothing when tapped.
                        final Uri uri = Uri.parse(mi.getAction());
                        if ("html".equals(uri.getHost())) {
                            menuItem.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    HomeActivity.this.onHtml(v, title, uri.getPath().substring(1));
                                }
                            });
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    menu_list.addView(menuItem);
                }
            }
        }
    }

    /** Opens or closes the menu. If there are no menu items, the About page will open.
     * @param v the View object the listener is attached to. (this argument refers to the menu button)*/
    public void onMenu(View v) {
        if (this.menuHasItems) {
            // The visibility of the menu layout is the open or closed state that decides which way
            // the button toggles.
            if (this.findViewById(R.id.menu_layout).getVisibility() == View.VISIBLE) {
                this.hideMenu();
            }
            else {
                this.showMenu(true);
            }
        }
        else {
            // If the menu has no items, then show the About page
            this.startActivity(new Intent(this, AboutActivity.class));
        }
    }

    /** Show the menu items
     * @param animated whether the animation should be triggered or not.*/
    protected void showMenu(boolean animated) {
        if (animated) {
            Accessibility.makeAnnouncement(this.imageMenuButton, S.LABEL_MENU());
        }
        this.imageMenuButton.setImageResource(R.drawable.selector_x_button);
        this.imageMenuButton.setContentDescription(S.LABEL_CLOSE());
        View menutext = this.findViewById(R.id.navbar_text);
        menutext.setVisibility(View.VISIBLE);
        // The label is visible, but it is kept out of accessibility focus because the menu is
        // announced instead.
        ViewCompat.setImportantForAccessibility(menutext, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.hideNavigationButtons();
        View dismiss = this.findViewById(R.id.menu_dismiss);
        dismiss.setVisibility(View.VISIBLE);
        dismiss.setContentDescription(S.LABEL_CLOSE());
        ViewCompat.setImportantForAccessibility(dismiss, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        SlideoutLayout menu = (SlideoutLayout) this.findViewById(R.id.menu);
        this.findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
        if (animated) {
            menu.triggerExpand();
        }
        else {
            menu.setRetractSize();
        }
        if (animated) {
            Animations.fadeIn(menu.getDuration()).start(dismiss);
        }

        InfiniteSpinner spinner = (InfiniteSpinner) this.findViewById(R.id.spinner);
        // The carousel behind the open menu is kept out of accessibility focus. hideMenu restores
        // it.
        ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Hides the menu if the close option is selected.
     * @param v the View object the listener is attached to.*/
    public void hideMenu(View v) {
        this.hideMenu();
    }

    /** Hide the menu, showing the navigation buttons again and fading out the dismiss view. */
    protected void hideMenu() {
        this.imageMenuButton.setImageResource(R.drawable.selector_menu_button);
        this.imageMenuButton.setContentDescription(S.LABEL_MENU());
        View menutext = this.findViewById(R.id.navbar_text);
        menutext.setVisibility(View.GONE);
        this.showNavigationButtons();
        SlideoutLayout menu = (SlideoutLayout) this.findViewById(R.id.menu);
        View dismiss = this.findViewById(R.id.menu_dismiss);

        // Marks the retract as running, so onPause can hide the menu if it is interrupted
        this.startHideMenu = true;
        Animations.fadeOut(menu.getDuration(), View.GONE).start(dismiss);
        menu.triggerRetract(new Runnable() {
            @Override
            public void run() {
                HomeActivity.this.findViewById(R.id.menu_layout).setVisibility(View.GONE);
                HomeActivity.this.startHideMenu = false;
            }
        });

        InfiniteSpinner spinner = (InfiniteSpinner) this.findViewById(R.id.spinner);
        ViewCompat.setImportantForAccessibility(spinner, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO);

        // Announces the screen title so screen-reader users know the menu has closed.
        Accessibility.makeAnnouncement(this.findViewById(android.R.id.content), this.getTitle());
    }

    /** Configure the navigation buttons for the bottom of the screen.  Hides buttons which are disabled by configuration. */
    public static ImageButton[] configureNavigationButtons(Resources resources, View button0, View button1, View button2) {
        ImageButton[] buttons = new ImageButton[] {
                (ImageButton) button0,
                (ImageButton) button1,
                (ImageButton) button2,
        };

        int buttonIndex = 0;
        if (AMConfig.isKeypadEnabled()) {
            // Enabled options fill the button slots in order. With keypad off and map and camera
            // on, button 0 becomes map, button 1 camera, and button 2 is hidden.
            HomeActivity.setupNavButton(resources, buttons[buttonIndex++], "keypad");
        }
        if (AMConfig.isMapEnabled()) {
            HomeActivity.setupNavButton(resources, buttons[buttonIndex++], "map");
        }
        if (AMConfig.isCameraEnabled()) {
            HomeActivity.setupNavButton(resources, buttons[buttonIndex++], "camera");
        }
        for (; buttonIndex < buttons.length; buttonIndex++) {
            buttons[buttonIndex].setVisibility(View.GONE);
            // A null tag marks an unused slot. showNavigationButtons keeps it hidden, and
            // startActivityWithTag matches no activity for it.
            buttons[buttonIndex].setTag(null);
        }

        return buttons;
    }

    /** Gets the proper icon from the resources.
     * @param navOption String for the navigation option
     * @return the proper id of the drawable */
    public static int iconForNavOption(String navOption) {
        // Returns 0 for an unknown option.
        int icon = 0;
        if ("keypad".equals(navOption)) {
            icon = R.drawable.selector_keypad_button;
        }
        else if ("map".equals(navOption)) {
            icon = R.drawable.selector_map_button;
        }
        else if ("camera".equals(navOption)) {
            icon = R.drawable.selector_qr_button;
        }

        return icon;
    }

    public static String contentDescriptionForNavOption(Resources resources, String navOption) {
        // Returns an empty description for an unknown option.
        String contentDescription = "";
        if ("keypad".equals(navOption)) {
            contentDescription = resources.getString(R.string.KEYPAD_TITLE);
        }
        else if ("map".equals(navOption)) {
            contentDescription = resources.getString(R.string.MAP_TITLE);
        }
        else if ("camera".equals(navOption)) {
            contentDescription = resources.getString(R.string.CAMERA_TITLE);
        }

        return contentDescription;
    }

    /** Sets up the nav buttons
     * @param button the button to set up
     * @param navOption the String id for the navOption */
    private static void setupNavButton(Resources resources, ImageView button, String navOption) {
        // Turn navOption into button's tag, which onNavigate uses to pick the activity
        button.setTag(navOption);
        // Set button's image, based on which button it is
        button.setImageResource(HomeActivity.iconForNavOption(navOption));
        // Set button's content description, based on which button it is
        button.setContentDescription(HomeActivity.contentDescriptionForNavOption(resources, navOption));
    }

    /** Show the configured navigation buttons. */
    protected void showNavigationButtons() {
        // Buttons without a tag are not configured and stay hidden
        for (int buttonIndex = 0; buttonIndex < this.navigationButtons.length; buttonIndex++) {
            // Restores exactly the buttons configured in configureNavigationButtons.
            this.navigationButtons[buttonIndex].setVisibility(this.navigationButtons[buttonIndex].getTag() == null ? View.GONE : View.VISIBLE);
        }
    }

    /** Hides the navigation buttons from view. */
    protected void hideNavigationButtons() {
        for (int buttonIndex = 0; buttonIndex < this.navigationButtons.length; buttonIndex++) {
            this.navigationButtons[buttonIndex].setVisibility(View.GONE);
        }
    }

    /** Navigate to the target view. */
    public void onNavigate(View button) {
        // An untagged button starts nothing, because startActivityWithTag only acts on known tags.
        HomeActivity.startActivityWithTag(this, (String) button.getTag(), null);
    }



    /** Start any activity associated with a navigation tag (navTag), and add the given bundle as the extras */
    public static void startActivityWithTag(Activity activity, String navTag, Bundle bundle) {
        Intent intent = null;

        // Tags other than keypad, map and camera leave the intent null, and no activity is
        // started.
        if ("keypad".equals(navTag)) {
            intent = new Intent(activity, KeypadActivity.class);
        }
        if ("map".equals(navTag)) {
            intent = new Intent(activity, MapActivity.class);
        }
        if ("camera".equals(navTag)) {
            intent = new Intent(activity, CameraActivity.class);
        }

        if (null != intent) {
            if (null != bundle) {
                intent.putExtras(bundle);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Helper class for our menu's data structures. These objects are intended
     * to be POJOs that the object mapper will be able to deserialize from a JSON file.
     */
    protected static class Menu {
        public Map<String, MenuByLanguage> i18n;
        public java.util.List<MenuItem> items;
    }

    protected static class MenuByLanguage {
        public String label;
        public String action;
    }

    /**
     * A single menu entry. Its action may be overridden per language.
     */
    protected static class MenuItem {
        public String action;
        public String getAction() {
            MenuByLanguage i18n_obj = Util.byLanguage(this.i18n);
            // A per-language action, when present, overrides the item's base action.
            return (i18n_obj != null && i18n_obj.action != null) ? i18n_obj.action : action;
        }

        public String type;
        public Map<String, MenuByLanguage> i18n;
        public String icon;
        public Menu submenu;
    }
    public void onHtml(View v, String linktext, String link)
    /** Opens an html page
     * @param v the view object relating to the menu item that is selected
     * @param linktext the title of the page
     * @param link the path of the page
     */
    {
        Intent intent = new Intent(this.getApplicationContext(), HtmlActivity.class);
        // HtmlActivity receives the page title as "title" and the path as "url".
        intent.putExtra("title", linktext);
        intent.putExtra("url", link);
        this.startActivity(intent);
    }

    public void onRegister(View v)
    /** Creates new intent for RegisterActivity and starts it
     * @param v
     */
    {
        this.startActivity(new Intent(this, RegisterActivity.class));
    }

    public void onFavourites(View v)
    /** Creates a new intent for FavouritesActivity and starts it
     * @param v
     */
    {
        this.startActivity(new Intent(this, FavouritesActivity.class));
    }

    private List<String> supportedLanguages() {
        ArrayList<String> languages = new ArrayList<String>();
        // Configured languages the platform does not support are dropped from both the menu check
        // and the dialog list.
        for (String language_code : Datastore.get_active_application_configuration().languages) {
            if (Platform.isLanguageSupported(language_code)) {
                languages.add(language_code);
            }
        }
        return languages;
    }

    public void changeLanguage(View v)
    /** Changes the display language to the chosen one from the ones in the settings
     * @param v
     */
    {
        //Get the selector for the language, which shows as a dialog
        AGMLanguageDialog langDialog = new AGMLanguageDialog(
                new DialogListener() {
                    @Override
                    // This gets executed when the dialog gets dismissed
                    public void dialogWasDismissed(IAutourDialog dialog) {
                        // Get the currently selected language code
                        String langSelected = ((IAutourDialog.Language) dialog).getSelectedLanguageCode();

                        // If we change language, we need to kill whatever is in front at the moment
                        if (!langSelected.equals(Datastore.get_language())) {
                            HomeActivity.this.setLanguage(langSelected);

                            // Create an intent to Autour.
                            Intent intent = new Intent(HomeActivity.this, Autour.class);
                            // This property restarts the app from the beginning
                            intent.putExtra("com.brisalio.autour.RESTART_APP", true);
                            // This flag clears any activities that are currently on the stack
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Autour is started with CLEAR_TOP and the restart extra, so
                            // activities built in the old language are cleared away.
                            HomeActivity.this.startActivity(intent);
                        } else {
                            // If the language has not changed, then destroy the dialog
                            GrowingBackgroundDialog.destroy();
                        }
                    }
                },
                // The label of the dialog
                "LANGUAGE",
                // This comes from above
                supportedLanguages(),
                // Currently chosen language
                Datastore.get_language()
        );

        langDialog.show();
    }

    public void onChangeTextSizePressed(View v)
    /**Resizes the text to configured sizes when toggled
     * @param v
     */
    {
        if (!AMConfig.isMedTextEnabled() && !AMConfig.isLargeTextEnabled()) {
            // With neither larger size enabled there is nothing to cycle through.
            return;
        }

        FontSizes newTextSize = getFontSize();

        // Sizes cycle SMALL, MEDIUM, LARGE and back to SMALL, skipping disabled ones. With only
        // large enabled, SMALL goes to LARGE and LARGE back to SMALL. With only medium, SMALL goes
        // to MEDIUM and MEDIUM back to SMALL.
        if (FontSizes.SMALL.equals(newTextSize)) {
            if (AMConfig.isMedTextEnabled()) {
                newTextSize = FontSizes.MEDIUM;
            } else {
                newTextSize = FontSizes.LARGE;
            }
        } else if (FontSizes.MEDIUM.equals(newTextSize)) {
            if (AMConfig.isLargeTextEnabled()) {
                newTextSize = FontSizes.LARGE;
            } else {
                newTextSize = FontSizes.SMALL;
            }
        } else {
            newTextSize = FontSizes.SMALL;
        }
        setFontSize(newTextSize);

        // Remember the view index, so we later switch back to the same page
        int selectedIndex = ((InfiniteSpinner) this.findViewById(R.id.spinner)).getSelectedIndex();

        // Rebuilds every view at the new font scale, since rebuildView reads the preference just
        // saved.
        this.rebuildView();

        ((InfiniteSpinner) this.findViewById(R.id.spinner)).selectIndex(selectedIndex);
        // Rebuilding the view closes the menu, so show it again without animation
        this.showMenu(false);
    }

    /** Colors the text size labels, highlighting the current setting. */
    private void setTextSizeLabelColors() {
        // Grab the textViews
        TristanTextView smallButton = (TristanTextView) this.findViewById(R.id.small_text_size_button);
        TristanTextView medButton = (TristanTextView) this.findViewById(R.id.medium_text_size_button);
        TristanTextView largeButton = (TristanTextView) this.findViewById(R.id.large_text_size_button);

        int grayColor = getResources().getColor(R.color.am_grey_66_transparent);
        int blackColor = getResources().getColor(R.color.am_grey);

        FontSizes setting = this.getFontSize();

        smallButton.setTextColor(FontSizes.SMALL.equals(setting) ? blackColor : grayColor);
        medButton.setTextColor(FontSizes.MEDIUM.equals(setting) ? blackColor : grayColor);
        largeButton.setTextColor(FontSizes.LARGE.equals(setting) ? blackColor : grayColor);
    }

    private void setFontSize(FontSizes fontSize) {
        // save the new font size in the shared preferences
        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        // commit writes synchronously, so the getFontSize call in rebuildView right after already
        // sees the new value.
        prefs.edit().putString("font_size", fontSize.getName()).commit();
    }

    public FontSizes getFontSize() {
        // get the shared preferences
        SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        // When nothing has been saved yet, the size defaults to SMALL.
        String fontSizeName = prefs.getString("font_size", FontSizes.SMALL.getName());
        return FontSizes.fromString(fontSizeName);
    }

    /**
     * Shortcut to restart the activity.
     */
    public void restart(boolean dontAnimate) {
        // Relaunches with the same intent. Passing 0 and 0 to overridePendingTransition suppresses
        // the transition animation.
        finish();
        startActivity(getIntent());
        if (dontAnimate) {
            overridePendingTransition(0, 0);
        }
    }

    public void onAbout(View v)
    /**Creates a new Intent for the AboutActivity class and starts it
     * @param v
     */
    {
        this.startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public int getSpinnerItemCount(InfiniteSpinner spinner) {
        return this.tours.size();
    }

    @Override
    public View getSpinnerItemView(InfiniteSpinner spinner, int index) {
        // A new card view is built on every call.
        Tour tour = this.tours.get(index);
        return new TourCardCoverView(this, tour);
    }

    @Override
    public void onSpinnerItemDeselected(InfiniteSpinner spinner, int index, View view) {

        // The pager has one dot per tour in the same order, so the spinner index is also the dot
        // index.
        this.pager.getChildAt(index).setSelected(false);
        // Ends the timed event started in onSpinnerItemSelected for the previous card.
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED);
    }

    @Override
    public void onSpinnerItemSelected(InfiniteSpinner spinner, int index, View view) {
        this.pager.getChildAt(index).setSelected(true);

        Tour tour = this.tours.get(index);
        String title = "";
        Tour.TourByLanguage i18n = Util.byLanguage(tour.i18n);
        if (i18n != null) {
            title = i18n.title;
        }

        // The tour title goes into the event parameters. It stays empty when the tour has no data
        // for the current language.
        ImmutableMap<String, String> flurryParams = new ImmutableMap.Builder<String, String> ()
                .put(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED_PARAM_NAME, title)
                .build();

        // attach param to track which Tour the user viewed
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_TOUR_CAROUSEL_VIEWED, flurryParams, true);
    }

    @Override
    public CharSequence getSpinnerItemContentDescription(InfiniteSpinner spinner, int index) {
        // A tour with no data for the current language is described as empty.
        Tour tour = this.tours.get(index);
        Tour.TourByLanguage i18n = Util.byLanguage(tour.i18n);
        if (i18n != null) {
            return i18n.title;
        } else {
            return "";
        }
    }

    @Override
    public String getSpinnerLabelXOfYString(InfiniteSpinner spinner) {
        return S.LABEL_X_OF_Y();
    }

    /** Opens the tour activity once a tour download has completed successfully. */
    @Override
    protected void onActivityResult(
    /** @param requestCode is the request code (numerical)
     * @param resultCode is the result code of the finished activity
     * @param data is the intent data.
     */
            final int requestCode, final int resultCode, final Intent data)
    {
        // A new tour screen opens only for GET_DOWNLOAD_REQUEST_CODE, with an OK result and a
        // DOWNLOAD_RESULT of 1. Any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DownloadActivity.GET_DOWNLOAD_REQUEST_CODE) {
                int result = data.getIntExtra(DownloadActivity.DOWNLOAD_RESULT, 0);
                if (result == 1) {

                    Intent intent = new Intent(HomeActivity.this, TourActivity.class);
                    // The tour id is passed on as a string extra.
                    intent.putExtra(TourActivity.EXTRA_TOURID, data.getStringExtra(DownloadActivity.EXTRA_TOURID));
                    HomeActivity.this.startActivity(intent);

                }
            }
        }
    }

    public static void reverseLayoutIfRTL(LinearLayout textSizeLayout) {
        // For left-to-right locales the layout is left untouched.
        if (StringUtils.isLocaleRightToLeft()) {
            // Children are copied out first, because removeAllViews detaches them before they are
            // added back in reverse. For example, label, S, M, L becomes L, M, S, label.
            ArrayList<View> views = new ArrayList<View>(textSizeLayout.getChildCount());
            int k = 0;
            while (k < textSizeLayout.getChildCount()) {
                views.add(textSizeLayout.getChildAt(k));
                k++;
            }
            textSizeLayout.removeAllViews();

            k = views.size() - 1;
            while (k >= 0) {
                textSizeLayout.addView(views.get(k));
                k--;
            }
        }

    }
}
