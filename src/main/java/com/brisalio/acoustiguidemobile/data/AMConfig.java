package com.brisalio.acoustiguidemobile.data;

import android.graphics.Typeface;

import com.google.common.collect.ImmutableList;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.component.AssetTypeface;
import com.brisalio.component.RichTextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * App settings read from assets/json/config.json, plus share messages
 * read from assets/json/sharing.json.
 */
public class AMConfig {
	/**
	 * Parsed config.json. It stays null until loadAppConfigFile succeeds, and until then every
	 * getter falls back to its default.
	 */
	private static JSONObject config;

	/**
	 * Parsed sharing.json. It is re-read on each share lookup, and a failed read keeps the
	 * previous value, or null if none ever loaded.
	 */
	private static JSONObject sharing;
	
	public enum TourDefaultViews
	{
		GRID ("grid"),
		LIST ("list");
		
		private final String name;
		
		private TourDefaultViews (String name)
		{
			this.name = name;
		}
		
		public String getName () {
			return name;
		}
		
		/**
		 * Get the enum corresponding to a string. If it is unknown or can't be converted, the "grid" type is returned.
		 * @param name
		 * @return
		 */
		public static TourDefaultViews fromString(String name) {
			if (name != null)
			{
				for (TourDefaultViews value : TourDefaultViews.values()) {
					// Matching ignores case, so "LIST" and "list" both give LIST.
					if (name.equalsIgnoreCase(value.name))
						return value;
				}
			}
			
			return GRID;
		}
	}
	
	public enum TourCardTypes
	{
		FULL_SCREEN ("full_screen", 0),
		POSTER_WITH_BANNER ("poster_with_banner", 1),
		POSTER_WITHOUT_BANNER ("poster_without_banner", 2);
		
		private final String name;
		private final int value;
		
		private TourCardTypes (String name, int value)
		{
			this.name = name;
			this.value = value;
		}
		
		public String getName () {
			return name;
		}
		
		public int getValue () {
			return value;
		}
		
		/**
		 * Get the enum corresponding to a string. If it is unknown or can't be converted, the FULL_SCREEN is returned.
		 * @param name
		 * @return
		 */
		public static TourCardTypes fromString(String name) {
			if (name != null)
			{
				for (TourCardTypes value : TourCardTypes.values()) {
					if (name.equalsIgnoreCase(value.name))
						return value;
				}
			}
			
			return FULL_SCREEN;
		}
	}
	
	/**
	 * The scale multiplies a base size. For example, a base of 16 gives 18 at MEDIUM and 20 at
	 * LARGE.
	 */
	public enum FontSizes {
		SMALL ("small", 0, 1.0f),
		MEDIUM ("medium", 1, 1.125f),
		LARGE ("large", 2, 1.25f);
		
		private final String name;
		private final int index;
		private final float scale;
		
		private FontSizes (String name, int index, float scale)
		{
			this.name = name;
			this.index = index;
			this.scale = scale;
		}
		public String getName ()
		{
			return name;
		}
		public int getIndex ()
		{
			return index;
		}
		public float getScale ()
		{
			return scale;
		}
		
		/**
		 * Get the enum corresponding to a string. If it is unknown or can't be converted, the SMALL is returned.
		 * @param name
		 * @return
		 */
		public static FontSizes fromString(String name) {
			if (name != null)
			{
				for (FontSizes value : FontSizes.values()) {
					if (name.equalsIgnoreCase(value.name))
						return value;
				}
			}
			
			return SMALL;
		}
		
		/**
		 * Get the enum corresponding to an index. If it is unknown, the SMALL is returned.
		 * @param index
		 * @return
		 */
		public static FontSizes fromIndex(int index) {
			for (FontSizes value : FontSizes.values()) {
				// Compares the index field, not ordinal().
				if (index == value.index)
					return value;
			}
			
			return SMALL;
		}
	}
	
	/**
	 * Failures are only logged. config keeps its previous value, so a first load that fails leaves
	 * every getter on its default.
	 */
	public static void loadAppConfigFile()
	{
		File file;

		file = Datastore.getFile("assets/json/config.json");
		try {
			config = new JSONObject(getStringFromFile(file.getAbsolutePath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadShareMessageFile()
	{
		File file;

		file = Datastore.getFile("assets/json/sharing.json");
		try {
			sharing = new JSONObject(getStringFromFile(file.getAbsolutePath()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads line by line and re-adds "\n", so CRLF endings become LF and non-empty output always
	 * ends in a newline. An empty file gives "". Bytes are decoded with the platform default
	 * charset.
	 */
	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();    
	}

	private static String getStringFromFile (String filePath) throws Exception {
		FileInputStream fin = new FileInputStream(new File(filePath));
		String ret = convertStreamToString(fin);
		//Make sure you close all streams.
		fin.close();        
		return ret;
	}


	/**
	 * A missing key, a value of another type and a config that is still null all end in the catch.
	 * Each returns defaultVal after logging a stack trace. The other typed getters below behave
	 * the same way.
	 */
	public static boolean getBool(String attributeName, boolean defaultVal) {
		try
		{
			return config.getBoolean(attributeName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return defaultVal;
		}

	}

	public static String getString(String attributeName, String defaultVal) {
		try
		{
			return config.getString(attributeName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return defaultVal;
		}

	}

	public static int getInt(String attributeName, int defaultVal) {
		try
		{
			return config.getInt(attributeName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return defaultVal;
		}
	}

	public static double getDouble(String attributeName, double defaultVal) {
		try
		{
			return config.getDouble(attributeName);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return defaultVal;
		}
	}
	
	public static boolean areFavouritesEnabled() {
		return getBool("navigate_favourites_enabled", true);
	}

	/**
	 * Returns the raw string. TourCardTypes.fromString maps unknown values to FULL_SCREEN, and
	 * TourDefaultViews.fromString maps them to GRID.
	 */
	public static String getTourCardType() {
		return getString("tour_card", TourCardTypes.FULL_SCREEN.getName());
	}
	
	public static String getTourDefaultView () {
		return getString("tour_default_view", TourDefaultViews.GRID.getName());
	}

	public static boolean isCameraEnabled()	{
		return getBool("navigate_camera_enabled", true);
	}

	public static boolean isKeypadEnabled()	{
		return getBool("navigate_keypad_enabled", true);
	}

	public static boolean isMapEnabled() {
		return getBool("navigate_map_enabled", true);
	}

	public static boolean isSearchEnabled() {
		// Search is off for any language in unsearchable_languages, even when config enables it.
		return getBool("navigate_search_enabled", true) && !unsearchable_languages.contains(Datastore.get_language());
	}

	public static boolean isAboutEnabled() {
		return getBool("menu_about_this_app_enabled", true);
	}

	public static boolean isRegisterEnabled() {
		return getBool("menu_register_enabled", false);
	}

	public static boolean isPhotoSharingEnabled() { 
		return getBool("menu_share_a_photo_enabled", false); 
	}

	public static boolean isMedTextEnabled() {
		return getBool("menu_text_size_medium_enabled", false);
	}
	
	public static boolean isLargeTextEnabled() {
		return getBool("menu_text_size_large_enabled", false);
	}

	public static boolean isImageZoomEnabled() {
		return getBool("stop_zoom_enabled", true);
	}
	
	public static boolean isSharingEmailEnabled() {
		return getBool("stop_share_email_enabled", true);
	}
	
	public static boolean isSharingFacebookEnabled() {
		return getBool("stop_share_facebook_enabled", true);
	}

	public static boolean isSharingTwitterEnabled() {
		return getBool("stop_share_twitter_enabled", true);
	}

	public static boolean isSharingAllowPhoto() {
		return getBool("stop_share_allow_photo", true);
	}

	public static boolean isShowSectionTitleEnabled() {
		return getBool("stop_show_section_title", true);
	}

	public static boolean isSharingEnabled() {
		// No active device does not block sharing; an active device with sharing disabled does.
		Device d = Datastore.get_active_device();
		if (d != null && !d.enabled_sharing()) {
			return false;
		}

		// At least one of email, Facebook or Twitter must also be enabled.
		if (!isSharingEmailEnabled() && !isSharingFacebookEnabled() && !isSharingTwitterEnabled()) {
			return false;
		}
		
		return true;
	}

	/**
	 * Retrieves the appropriate message to embed in calls for posting to social
	 * media (Facebook, Twitter, etc).
	 * 
	 * @param providerName The name of the social media host (Facebook, Twitter, etc)
	 * @return
	 */
	public static String getShareMessageForProvider(String providerName) {
		// Reloaded on every call, so the current file content is used.
		loadShareMessageFile ();
		if (sharing == null) {
			return null;
		}
		// Path is i18n, then the current language, then "message", then the lowercased provider,
		// then "default". A missing level returns null. For example, "Twitter" reads
		// i18n.<language>.message.twitter.
		JSONObject i18n = sharing.optJSONObject("i18n");
		if (i18n == null) {
			return null;
		}
		JSONObject types = i18n.optJSONObject(Datastore.get_language());
		if (types == null) {
			return null;
		}
		JSONObject providers = types.optJSONObject("message");
		if (providers == null) {
			return null;
		}
		// optString with a null fallback returns null for a missing key, which lets "default" be
		// tried next.
		String returnText = providers.optString(providerName.toLowerCase(), null);
		if(returnText == null){
			returnText = providers.optString("default", null);
		}

		return returnText;
	}

	/**
	 * Retrieves the appropriate title to embed in calls for posting to social
	 * media (Facebook, Twitter, etc).
	 * 
	 * @param providerName The name of the social media host (Facebook, Twitter, etc)
	 * @return
	 */
	public static String getShareTitleForProvider(String providerName) {
		// Same lookup as getShareMessageForProvider, under "title" instead of "message".
		loadShareMessageFile ();
		if (sharing == null) {
			return null;
		}
		JSONObject i18n = sharing.optJSONObject("i18n");
		if (i18n == null) {
			return null;
		}
		JSONObject types = i18n.optJSONObject(Datastore.get_language());
		if (types == null) {
			return null;
		}
		JSONObject providers = types.optJSONObject("title");
		if (providers == null) {
			return null;
		}
		String returnText = providers.optString(providerName.toLowerCase(), null);
		if(returnText == null){
			returnText = providers.optString("default", null);
		}
		return returnText;
	}

	public static boolean isTourGridEnabled() {
		return getBool("tour_grid_enabled", true);
	}

	public static boolean isTourListEnabled() {
		return getBool("tour_list_enabled", true);
	}
	
	public static boolean isParallelNumberingEnabled() {
		return getBool("navigate_parallel_numbering", false);
	}
	
	public static boolean isContinuePlayOnZoomEnabled() {
		return getBool("zoom_audio_enabled", true);
	}
	
	public static boolean isMapInfoWindowStopCodeEnabled() {
		return getBool("map_info_window_stop_code_enabled", true);
	}
	
	public static boolean isMapMarkerStopCodeEnabled() {
		return getBool("map_marker_stop_code_enabled", true);
	}
	
	public static float getMaxMapZoomFactor()
	{
		// Clamped to at least 1.0. A configured 0.5 gives 1.0, and the default is 4.0.
		return (float) Math.max (1.0, getDouble("map_max_zoom_multiple_of_min", 4.0));
	}

	private static Typeface getFont (int id) {
		return AssetTypeface.getTypeface (Autour.getAndroidApplication(), id);
	}
	/** Font: Proxima Nova Reg
	 * @return font for the given text style (bold or italic), suitable for HTML */
	public static Typeface getFontRegular (int style) {
		int id;

		id = R.string.font_proxima_nova_regular;
		// Any other style, including BOLD_ITALIC, gets the regular face.
		if (style == Typeface.BOLD) {
			id = R.string.font_proxima_nova_bold;
		} else if (style == Typeface.ITALIC) {
			id = R.string.font_proxima_nova_regular_italic;
		}
		return getFont (id);
	}
	
	/** Font: Proxima Nova Reg, with semibold for bold
	 * @return font for the given text style (bold or italic), suitable for HTML */
	public static Typeface getFontRegularSemibold (int style) {
		int id;

		id = R.string.font_proxima_nova_regular;
		if (style == Typeface.BOLD) {
			id = R.string.font_proxima_nova_s_bold;
		} else if (style == Typeface.ITALIC) {
			id = R.string.font_proxima_nova_regular_italic;
		}
		return getFont (id);
	}
	/** Font: Proxima Nova Light
	 * @return font for the given text style (bold or italic), suitable for HTML */
	public static Typeface getFontLight (int style) {
		int id;

		id = R.string.font_proxima_nova_light;
		if (style == Typeface.BOLD) {
			// Bold light text uses the s_bold face, the same one getFontRegularSemibold uses.
			id = R.string.font_proxima_nova_s_bold;
		} else if (style == Typeface.ITALIC) {
			id = R.string.font_proxima_nova_light_italic;
		}
		return getFont (id);
	}
	/** 
	 * @return FontStyler using the regular fonts */
	public static RichTextUtil.FontStyler getFontStylerRegular () {
		return new RichTextUtil.FontStyler (getFontRegular (Typeface.BOLD), getFontRegular (Typeface.ITALIC));
	}
	
	/** 
	 * @return FontStyler using the light fonts */
	public static RichTextUtil.FontStyler getFontStylerLight () {
		return new RichTextUtil.FontStyler (getFontLight (Typeface.BOLD), getFontLight (Typeface.ITALIC));
	}
	/** Use the regular fonts to format input
	 * @param content rich text HTML
	 * @return styled, displayable text */
	public static CharSequence htmlRegular (String content) {
		return getFontStylerRegular ().fromHTML (RichTextUtil.convertHtmlNewlines(content));
	}
	/** Use the light fonts to format input
	 * @param content rich text HTML
	 * @return styled, displayable text */
	public static CharSequence htmlLight (String content) {
		return getFontStylerLight ().fromHTML (RichTextUtil.convertHtmlNewlines(content));
	}
	
	/**
	 * Language codes for which isSearchEnabled returns false. ImmutableList keeps it fixed at
	 * runtime.
	 */
	public static final ImmutableList<String> unsearchable_languages = ImmutableList.of (
			"hk", //- Chinese
			"zh", //- "
			"zt", //- "
			"ko", //- Korean
			"ja"// - Japanese
			);
	
	/**
	 * 3 when the key is missing or config is not loaded.
	 */
	public static int getKeypadMaxCodeLength () {
		return getInt("keypad_max_code_length", 3);
	}
}
