/*
 * Gives the rest of the app one static accessor per user-facing string resource, so any code can
 * fetch display text without holding a Context of its own. Every accessor asks the application
 * object returned by Autour.getAndroidApplication() for one R.string id and hands back the
 * resolved String unchanged. Nothing is cached and no field is kept, so each call repeats the
 * lookup against the resources in effect at that moment. The accessors never call one another. The
 * one ordering need they share is that the application object exist before the first call.
 */
package com.brisalio.acoustiguidemobile;

import com.brisalio.autour.Autour;

/**
 * Only static methods live here, each named exactly after its R.string entry. Adding text means
 * adding the resource first and then one more line in this same form. A rename on either side
 * breaks compilation instead of failing at run time. Turning these methods into static final
 * fields would read every string once at class load, fix them in whatever language was active
 * then, and require the application object before the class is first touched.
 */
public class S {

	/**
	 * The chain dereferences the result of Autour.getAndroidApplication() without a check, so a
	 * call made while that returns null ends in NullPointerException; the same holds for every
	 * accessor below.
	 */
	public static String APPLICATION_TITLE() { return Autour.getAndroidApplication().getString(R.string.APPLICATION_TITLE); }
	public static String ABOUT_TITLE() { return Autour.getAndroidApplication().getString(R.string.ABOUT_TITLE); }
	/**
	 * ABOUT_TEXT1 and ABOUT_TEXT2 come back as two separate strings; nothing here joins them, so
	 * spacing, order and line breaks between them are the caller's to supply.
	 */
	public static String ABOUT_TEXT1() { return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT1); }
	public static String ABOUT_TEXT2() { return Autour.getAndroidApplication().getString(R.string.ABOUT_TEXT2); }
	public static String ABOUT_MORE_BUTTON_LABEL() { return Autour.getAndroidApplication().getString(R.string.ABOUT_MORE_BUTTON_LABEL); }
	/**
	 * getString returns plain text, so if a resource carries styling markup such as bold tags, the
	 * styling is dropped on the way out; text that must keep it would have to be read through
	 * getText instead of these accessors.
	 */
	public static String CAMERA_TITLE() { return Autour.getAndroidApplication().getString(R.string.CAMERA_TITLE); }
	public static String CAMERA_QR_TEXT() { return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_TEXT); }
	/**
	 * CAMERA_QR_TEXT and CAMERA_QR_NOT_RECOGNIZED_TEXT are independent ids; this class makes no
	 * choice between them, the caller does by calling one or the other.
	 */
	public static String CAMERA_QR_NOT_RECOGNIZED_TEXT() { return Autour.getAndroidApplication().getString(R.string.CAMERA_QR_NOT_RECOGNIZED_TEXT); }
	public static String FAVOURITES_TITLE() { return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TITLE); }
	/**
	 * Returned whether or not any favourites exist; no count is checked here, so deciding when the
	 * empty text applies stays with the caller.
	 */
	public static String FAVOURITES_TEXT_EMPTY() { return Autour.getAndroidApplication().getString(R.string.FAVOURITES_TEXT_EMPTY); }
	public static String KEYPAD_TITLE() { return Autour.getAndroidApplication().getString(R.string.KEYPAD_TITLE); }
	/**
	 * Prompt and try-again texts are separate lookups; a screen moving from one to the other must
	 * call the second accessor and set the text again, since an earlier returned String never
	 * changes.
	 */
	public static String KEYPAD_TEXT_PROMPT() { return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_PROMPT); }
	public static String KEYPAD_TEXT_TRY_AGAIN() { return Autour.getAndroidApplication().getString(R.string.KEYPAD_TEXT_TRY_AGAIN); }
	public static String LABEL_PREVIOUS() { return Autour.getAndroidApplication().getString(R.string.LABEL_PREVIOUS); }
	public static String LABEL_NEXT() { return Autour.getAndroidApplication().getString(R.string.LABEL_NEXT); }
	/**
	 * Show and hide labels form a toggle pair with no shared state here; whoever draws the toggle
	 * must pick the accessor that matches its current state on every redraw, or the label will
	 * disagree with what is on screen.
	 */
	public static String LABEL_TRANSCRIPT_SHOW() { return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_SHOW); }
	public static String LABEL_TRANSCRIPT_HIDE() { return Autour.getAndroidApplication().getString(R.string.LABEL_TRANSCRIPT_HIDE); }
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE() { return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_LOCATE); }
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE() { return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_SHARE); }
	/**
	 * FAVOURITE and FAVOURITE_SELECTED are a state pair like the transcript labels; which one
	 * applies is decided by the caller's own state, not by anything in this class.
	 */
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE() { return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE); }
	public static String LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED() { return Autour.getAndroidApplication().getString(R.string.LABEL_STOP_DETAIL_HEADER_BUTTON_FAVOURITE_SELECTED); }
	public static String LABEL_MULTIMEDIA_MENU() { return Autour.getAndroidApplication().getString(R.string.LABEL_MULTIMEDIA_MENU); }
	public static String MAP_ERROR_DIALOG_TITLE() { return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TITLE); }
	public static String MAP_ERROR_DIALOG_TEXT() { return Autour.getAndroidApplication().getString(R.string.MAP_ERROR_DIALOG_TEXT); }
	public static String MAP_TITLE() { return Autour.getAndroidApplication().getString(R.string.MAP_TITLE); }
	public static String MAP_LABEL_SELECT_MAP() { return Autour.getAndroidApplication().getString(R.string.MAP_LABEL_SELECT_MAP); }
	/**
	 * Search prompt, loading and no-results texts are three ids; switching among them as a search
	 * progresses is caller logic, since these accessors carry no progress.
	 */
	public static String SEARCH_ENTER_TEXT() { return Autour.getAndroidApplication().getString(R.string.SEARCH_ENTER_TEXT); }
	public static String SEARCH_LOADING_RESULTS() { return Autour.getAndroidApplication().getString(R.string.SEARCH_LOADING_RESULTS); }
	public static String SEARCH_SORRY_NO_RESULTS_TITLE() { return Autour.getAndroidApplication().getString(R.string.SEARCH_SORRY_NO_RESULTS_TITLE); }
	/**
	 * Service names like this one are display text in the current language, not identifiers; code
	 * that branches on which service was chosen should compare something other than this returned
	 * String, because the value changes whenever another language's resources are in effect.
	 */
	public static String SHARE_SERVICE_FACEBOOK() { return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FACEBOOK); }
	public static String SHARE_OAUTH_CLOCK() { return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_CLOCK); }
	public static String SHARE_OAUTH_TOO_MANY_REQUESTS() { return Autour.getAndroidApplication().getString(R.string.SHARE_OAUTH_TOO_MANY_REQUESTS); }
	/**
	 * getString(int) applies no format arguments, so if this resource holds a placeholder it comes
	 * back with the placeholder still in it; the caller fills it, for example with String.format,
	 * passing the error detail as the argument.
	 */
	public static String SHARE_LOGIN_ERROR_X() { return Autour.getAndroidApplication().getString(R.string.SHARE_LOGIN_ERROR_X); }
	public static String SHARE_LOGOUT() { return Autour.getAndroidApplication().getString(R.string.SHARE_LOGOUT); }
	public static String SHARE_ERROR_TITLE() { return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TITLE); }
	public static String SHARE_COULD_NOT_LOGIN() { return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_LOGIN); }
	public static String SHARE_COULD_NOT_POST() { return Autour.getAndroidApplication().getString(R.string.SHARE_COULD_NOT_POST); }
	public static String SHARE_POST_ERROR_X() { return Autour.getAndroidApplication().getString(R.string.SHARE_POST_ERROR_X); }
	public static String SHARE_POST_SUCCESS() { return Autour.getAndroidApplication().getString(R.string.SHARE_POST_SUCCESS); }
	public static String SHARE_CLOSE() { return Autour.getAndroidApplication().getString(R.string.SHARE_CLOSE); }
	public static String SHARE_CANCEL() { return Autour.getAndroidApplication().getString(R.string.SHARE_CANCEL); }
	public static String SHARE_OK() { return Autour.getAndroidApplication().getString(R.string.SHARE_OK); }
	public static String SHARE_TITLE() { return Autour.getAndroidApplication().getString(R.string.SHARE_TITLE); }
	/**
	 * CANCEL, YES, NO and OK here are separate ids from SHARE_CANCEL, SHARE_OK, LABEL_YES,
	 * LABEL_NO and LABEL_OK elsewhere in the class; they may hold the same words, but editing one
	 * resource leaves the other unchanged, so a wording change has to be made in each place that
	 * should show it.
	 */
	public static String CANCEL() { return Autour.getAndroidApplication().getString(R.string.CANCEL); }
	public static String YES() { return Autour.getAndroidApplication().getString(R.string.YES); }
	public static String NO() { return Autour.getAndroidApplication().getString(R.string.NO); }
	/**
	 * These return display text only; calling either selects no server or mode, and the value
	 * changes with language, so it should not be matched to decide which one is active.
	 */
	public static String PRODUCTION() { return Autour.getAndroidApplication().getString(R.string.PRODUCTION); }
	public static String STAGING() { return Autour.getAndroidApplication().getString(R.string.STAGING); }
	public static String MENU_CHANGE_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.MENU_CHANGE_LANGUAGE); }
	public static String MENU_ABOUT_APP() { return Autour.getAndroidApplication().getString(R.string.MENU_ABOUT_APP); }
	public static String MENU_REGISTER() { return Autour.getAndroidApplication().getString(R.string.MENU_REGISTER); }
	/**
	 * The two sort labels are text for a chooser; the ordering they describe is done elsewhere,
	 * and a chooser should record the chosen option by position or id rather than by this returned
	 * text.
	 */
	public static String LABEL_SORT_BY_DISTANCE() { return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_DISTANCE); }
	public static String LABEL_SORT_BY_STOP() { return Autour.getAndroidApplication().getString(R.string.LABEL_SORT_BY_STOP); }
	/**
	 * Each language label is resolved in the language currently in effect, not in the language it
	 * names, unless the resource files give it the same text in every folder; Android looks first
	 * in the folder matching the current configuration and falls back to the default values
	 * folder. Lookups by language should use a code, never this label.
	 */
	public static String LABEL_LANGUAGE_HE() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HE); }
	public static String LABEL_LANGUAGE_TW() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_TW); }
	public static String LABEL_LANGUAGE_ZT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZT); }
	public static String LABEL_LANGUAGE_HK() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HK); }
	public static String LABEL_LANGUAGE_ZH() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH); }
	public static String LABEL_LANGUAGE_JA() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA); }
	public static String LABEL_LANGUAGE_KO() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO); }
	public static String LABEL_LANGUAGE_ES() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES); }
	public static String LABEL_LANGUAGE_EN() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN); }
	public static String LABEL_LANGUAGE_FR() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR); }
	public static String LABEL_LANGUAGE_DE() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE); }
	public static String LABEL_LANGUAGE_RU() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU); }
	public static String LABEL_LANGUAGE_PT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT); }
	public static String LABEL_LANGUAGE_IT() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT); }
	public static String LABEL_LANGUAGE_HI() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_HI); }
	public static String LABEL_LANGUAGE_AR() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_AR); }
	public static String LABEL_LANGUAGE_ID() { return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ID); }
	/**
	 * If a resource exists only in a language-specific folder and not in the default one, a device
	 * running another language gets Resources.NotFoundException from any accessor like this;
	 * keeping every id in the default values folder avoids that.
	 */
	public static String OK() { return Autour.getAndroidApplication().getString(R.string.OK); }
	public static String LABEL_MENU() { return Autour.getAndroidApplication().getString(R.string.LABEL_MENU); }
	public static String LABEL_SELECT_IMAGE_SOURCE() { return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE); }
	public static String LABEL_IMAGE_SOURCE_CAMERA() { return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA); }
	public static String LABEL_IMAGE_SOURCE_LIBRARY() { return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY); }
	public static String LABEL_NOT_APPLICABLE() { return Autour.getAndroidApplication().getString(R.string.LABEL_NOT_APPLICABLE); }
	/**
	 * Returned unformatted like the other template texts; if it holds two positional placeholders,
	 * String.format(S.LABEL_X_OF_Y(), 3, 10) would place 3 and 10 into them, and a missing
	 * argument would throw MissingFormatArgumentException only at run time.
	 */
	public static String LABEL_X_OF_Y() { return Autour.getAndroidApplication().getString(R.string.LABEL_X_OF_Y); }
	/**
	 * Works the same way as LABEL_X_OF_Y but from its own resource, so the two can differ in
	 * wording and placeholder layout; each needs its own argument list checked against its own
	 * text.
	 */
	public static String LABEL_SECTION_X_OF_Y() { return Autour.getAndroidApplication().getString(R.string.LABEL_SECTION_X_OF_Y); }
	/**
	 * Play and pause are another state pair; a player control has to pick whichever matches the
	 * player's current state each time that state changes.
	 */
	public static String LABEL_PLAY() { return Autour.getAndroidApplication().getString(R.string.LABEL_PLAY); }
	public static String LABEL_PAUSE() { return Autour.getAndroidApplication().getString(R.string.LABEL_PAUSE); }
	public static String LABEL_FULLSCREEN() { return Autour.getAndroidApplication().getString(R.string.LABEL_FULLSCREEN); }
	public static String LABEL_SHARE() { return Autour.getAndroidApplication().getString(R.string.LABEL_SHARE); }
	public static String LABEL_CLOSE() { return Autour.getAndroidApplication().getString(R.string.LABEL_CLOSE); }
	public static String LABEL_BACK() { return Autour.getAndroidApplication().getString(R.string.LABEL_BACK); }
	public static String LABEL_RETRY() { return Autour.getAndroidApplication().getString(R.string.LABEL_RETRY); }
	public static String LABEL_NEAR() { return Autour.getAndroidApplication().getString(R.string.LABEL_NEAR); }
	public static String LABEL_ALERT() { return Autour.getAndroidApplication().getString(R.string.LABEL_ALERT); }
	public static String LABEL_ENABLE() { return Autour.getAndroidApplication().getString(R.string.LABEL_ENABLE); }
	public static String LABEL_CREDIT() { return Autour.getAndroidApplication().getString(R.string.LABEL_CREDIT); }
	public static String LABEL_A() { return Autour.getAndroidApplication().getString(R.string.LABEL_A); }
	public static String LABEL_FILTER_SHOW_ALL() { return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_SHOW_ALL); }
	public static String LABEL_FILTER_NEAR_ME() { return Autour.getAndroidApplication().getString(R.string.LABEL_FILTER_NEAR_ME); }
	public static String LABEL_SORT() { return Autour.getAndroidApplication().getString(R.string.LABEL_SORT); }
	public static String LABEL_LIST() { return Autour.getAndroidApplication().getString(R.string.LABEL_LIST); }
	/**
	 * LABEL_LARGE, LABEL_MEDIUM and LABEL_SMALL are only words; no size value is attached, so
	 * mapping the chosen label to any actual size is done where the choice is handled.
	 */
	public static String LABEL_LARGE() { return Autour.getAndroidApplication().getString(R.string.LABEL_LARGE); }
	public static String LABEL_MEDIUM() { return Autour.getAndroidApplication().getString(R.string.LABEL_MEDIUM); }
	public static String LABEL_SMALL() { return Autour.getAndroidApplication().getString(R.string.LABEL_SMALL); }
	public static String LABEL_ZOOM() { return Autour.getAndroidApplication().getString(R.string.LABEL_ZOOM); }
	public static String LABEL_EDIT() { return Autour.getAndroidApplication().getString(R.string.LABEL_EDIT); }
	public static String LABEL_DONE() { return Autour.getAndroidApplication().getString(R.string.LABEL_DONE); }
	public static String LABEL_ALL() { return Autour.getAndroidApplication().getString(R.string.LABEL_ALL); }
	public static String LABEL_CLEAR() { return Autour.getAndroidApplication().getString(R.string.LABEL_CLEAR); }
	public static String LABEL_NAVIGATE() { return Autour.getAndroidApplication().getString(R.string.LABEL_NAVIGATE); }
	public static String LABEL_MORE() { return Autour.getAndroidApplication().getString(R.string.LABEL_MORE); }
	public static String LABEL_KEYCODE() { return Autour.getAndroidApplication().getString(R.string.LABEL_KEYCODE); }
	public static String LABEL_YES() { return Autour.getAndroidApplication().getString(R.string.LABEL_YES); }
	public static String LABEL_NO() { return Autour.getAndroidApplication().getString(R.string.LABEL_NO); }
	public static String LABEL_OK() { return Autour.getAndroidApplication().getString(R.string.LABEL_OK); }
	public static String LABEL_SALON() { return Autour.getAndroidApplication().getString(R.string.LABEL_SALON); }
	
	/**
	 * The sharing dialog success and error texts are separate ids; fetching one reports nothing by
	 * itself, so the caller must have decided the outcome before asking for the text.
	 */
	public static String LABEL_SHARING_ADD_PHOTO() { return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_ADD_PHOTO); }
	public static String LABEL_SHARING_DIALOG_SUCCESS() { return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_SUCCESS); }
	public static String LABEL_SHARING_DIALOG_ERROR() { return Autour.getAndroidApplication().getString(R.string.LABEL_SHARING_DIALOG_ERROR); }
	
	/**
	 * A share form filled with this text and then edited keeps the edits in its own field; calling
	 * again gives back the resource text, not the edited one.
	 */
	public static String SHARING_DEFAULT_TEXT() { return Autour.getAndroidApplication().getString(R.string.SHARING_DEFAULT_TEXT); }
	/**
	 * Only the message comes from here; no length is measured in this class, so the check that
	 * decides a post is too long lives with the caller.
	 */
	public static String SHARE_ERROR_TWITTER_TOO_LONG() { return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_TOO_LONG); }
	public static String SHARE_SERVICE_TWITTER() { return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_TWITTER); }
	public static String SHARE_SERVICE_FLICKR() { return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_FLICKR); }
	public static String SHARE_FLICKR_NO_PHOTO() { return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_PHOTO); }
	public static String SHARE_FLICKR_NO_TITLE() { return Autour.getAndroidApplication().getString(R.string.SHARE_FLICKR_NO_TITLE); }
	public static String SHARE_POST() { return Autour.getAndroidApplication().getString(R.string.SHARE_POST); }
	public static String SHARE_PHOTO_SOURCE_TITLE() { return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_TITLE); }
	public static String SHARE_PHOTO_SOURCE_CAMERA() { return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA); }
	public static String SHARE_PHOTO_SOURCE_CAMERA_ROLL() { return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_CAMERA_ROLL); }
	public static String SHARE_PHOTO_SOURCE_NONE() { return Autour.getAndroidApplication().getString(R.string.SHARE_PHOTO_SOURCE_NONE); }
	public static String SHARE_SERVICE_INSTAGRAM() { return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_INSTAGRAM); }
	public static String SHARE_SERVICE_EMAIL() { return Autour.getAndroidApplication().getString(R.string.SHARE_SERVICE_EMAIL); }
	
	/**
	 * Timeout and duplicate-post messages are just text; no timeout is measured and no post is
	 * compared here.
	 */
	public static String SHARE_ERROR_TIMEOUT() { return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TIMEOUT); }
	public static String SHARE_ERROR_TWITTER_DUPLICATE_POST() { return Autour.getAndroidApplication().getString(R.string.SHARE_ERROR_TWITTER_DUPLICATE_POST); }
	
	/**
	 * REGISTER_TEXT1 and REGISTER_TEXT2 are separate resources with REGISTER_INFO between them in
	 * this list; display order is set by the caller, not by their order in this class.
	 */
	public static String REGISTER_TITLE() { return Autour.getAndroidApplication().getString(R.string.REGISTER_TITLE); }
	public static String REGISTER_TEXT1() { return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT1); }
	public static String REGISTER_INFO() { return Autour.getAndroidApplication().getString(R.string.REGISTER_INFO); }
	public static String REGISTER_TEXT2() { return Autour.getAndroidApplication().getString(R.string.REGISTER_TEXT2); }
	public static String REGISTER_TERMS() { return Autour.getAndroidApplication().getString(R.string.REGISTER_TERMS); }
	public static String REGISTER_DIALOG_ERROR_TITLE() { return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TITLE); }
	public static String REGISTER_DIALOG_ERROR_TEXT() { return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_ERROR_TEXT); }
	public static String REGISTER_DIALOG_SUCCESS_TITLE() { return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TITLE); }
	public static String REGISTER_DIALOG_SUCCESS_TEXT() { return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_TEXT); }
	public static String REGISTER_DIALOG_SUCCESS_DONE() { return Autour.getAndroidApplication().getString(R.string.REGISTER_DIALOG_SUCCESS_DONE); }
	public static String REGISTER_SUBMIT_LABEL() { return Autour.getAndroidApplication().getString(R.string.REGISTER_SUBMIT_LABEL); }
	/**
	 * If these are set as field hints, the field's own text stays empty until the user types, so
	 * validation should not compare input with these strings.
	 */
	public static String REGISTER_PLACEHOLDER_EMAIL() { return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_EMAIL); }
	public static String REGISTER_PLACEHOLDER_NAME() { return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_NAME); }
	public static String REGISTER_PLACEHOLDER_COUNTRY() { return Autour.getAndroidApplication().getString(R.string.REGISTER_PLACEHOLDER_COUNTRY); }
	
	/**
	 * Error text only; this accessor checks no home link, and calling it has no effect beyond the
	 * lookup.
	 */
	public static String ERROR_HOME_LINK_NOT_SET() { return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET); }
	/**
	 * Strings already set into views keep their old wording after a language change until those
	 * views are created or filled again, since a returned String does not follow later
	 * configuration changes.
	 */
	public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART() { return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART); }

	/**
	 * The DOWNLOAD_FAILED_* messages are separate ids; mapping a failure cause to one of them is
	 * done by the caller, and none of these accessors inspects a download.
	 */
	public static String DOWNLOAD_FAILED_FATAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL); }
	public static String DOWNLOAD_FAILED_NO_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE); }
	public static String DOWNLOAD_FAILED_NO_CONTENT() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT); }
	
	public static String IAP_DOWNLOAD_RETRY() { return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY); }
	public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE() { return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE); }
	public static String DIALOG_BLUETOOTH_TITLE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_TITLE); }
	public static String DIALOG_BLUETOOTH_MESSAGE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_BLUETOOTH_MESSAGE); }
	
	/**
	 * Needed versus optional, and the matching disk-space and failure texts, come in pairs; the
	 * caller must know whether the current download is mandatory and call the accessor with the
	 * matching suffix, as nothing here carries that flag.
	 */
	public static String DOWNLOAD_IS_NEEDED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED); }
	public static String DOWNLOAD_IS_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL); }
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY); }
	public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL); }
	public static String DOWNLOAD_FAILED_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY); }
	
	/**
	 * IAP_PRICE_FREE is a label, not a price; whatever decides that an item costs nothing lives
	 * outside this class.
	 */
	public static String IAP_PRICE_FREE() { return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE); }
	public static String IAP_BUTTON_DOWNLOAD() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD); }
	public static String IAP_BUTTON_UNAVAILABLE() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE); }
	public static String IAP_BUTTON_RESTORE() { return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE); }
	public static String IAP_UNAVAILABLE() { return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE); }
	
	public static String DOWNLOAD_CONFIRM() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_CONFIRM); }
	public static String DOWNLOAD_REMAINING() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING); }
	/**
	 * KILOBYTES and MEGABYTES give only unit words. No byte count passes through here, so the
	 * caller divides and picks the unit itself. For example, 1536 kilobytes divided by 1024 gives
	 * 1.5, shown with MEGABYTES(). Whether to divide by 1000 or 1024 is the caller's choice.
	 */
	public static String KILOBYTES() { return Autour.getAndroidApplication().getString(R.string.KILOBYTES); }
	public static String MEGABYTES() { return Autour.getAndroidApplication().getString(R.string.MEGABYTES); }
	/**
	 * KILOMETER likewise carries no conversion; a distance held in metres, say 2500, must be
	 * divided by 1000 by the caller to show 2.5 beside this unit.
	 */
	public static String KILOMETER() { return Autour.getAndroidApplication().getString(R.string.KILOMETER); }
	/**
	 * Any dots are part of the resource text; nothing here animates or repeats them.
	 */
	public static String DOWNLOADING_DOTS() { return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS); }
	public static String DOWNLOAD_RETRY_TITLE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE); }
	public static String DOWNLOAD_RETRY() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY); }
	
	/**
	 * DOWNLOAD_FAILED and DOWNLOAD_WAITING are plain status words; the download state they
	 * describe is tracked elsewhere and must be read there before choosing one.
	 */
	public static String DOWNLOAD_FAILED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED); }
	public static String DOWNLOAD_WAITING() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_WAITING); }
	
	/**
	 * Dialog titles and the DIALOG_TEXT_* bodies below are separate lookups, so a dialog pairs a
	 * title and a body by calling two accessors; nothing links a title to its body.
	 */
	public static String DIALOG_TITLE_DOWNLOAD() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_DOWNLOAD); }
	public static String DIALOG_TITLE_FAILED() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_FAILED); }
	public static String DIALOG_TITLE_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE); }
	/**
	 * The optional and mandatory language-change titles are chosen by the caller from its own
	 * knowledge of whether the change is required.
	 */
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL); }
	public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY); }
	public static String DIALOG_TITLE_PLEASE_WAIT() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_PLEASE_WAIT); }
	
	public static String DIALOG_TEXT_DOWNLOADING() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_DOWNLOADING); }
	public static String DIALOG_TEXT_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TEXT_LANGUAGE); }
	
	/**
	 * The three tour dialog texts describe distinct download states; these accessors do not know
	 * which state applies.
	 */
	public static String DIALOG_TOUR_DOWNLOAD() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOAD); }
	public static String DIALOG_TOUR_DOWNLOADING() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_DOWNLOADING); }
	public static String DIALOG_TOUR_NOT_DOWNLOADED() { return Autour.getAndroidApplication().getString(R.string.DIALOG_TOUR_NOT_DOWNLOADED); }
	
	/**
	 * PLEASE_WAIT and DIALOG_TITLE_PLEASE_WAIT are different ids, so their wording can differ
	 * between a title and a body even though the names overlap.
	 */
	public static String PLEASE_WAIT() { return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT); }
	public static String DIALOG_ADMIN_TITLE() { return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE); }
	
	public static String CHOOSE_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE); }
	public static String HEAD() { return Autour.getAndroidApplication().getString(R.string.HEAD); }
	public static String LABEL_ABOUT() { return Autour.getAndroidApplication().getString(R.string.LABEL_ABOUT); }
	/**
	 * SEARCH_TYPE_HERE and SEARCH_ENTER_TEXT are separate resources despite similar names;
	 * changing one's wording does not change the other.
	 */
	public static String SEARCH_TYPE_HERE() { return Autour.getAndroidApplication().getString(R.string.SEARCH_TYPE_HERE); }
	public static String SEARCH_TITLE() { return Autour.getAndroidApplication().getString(R.string.SEARCH_TITLE); }

	/**
	 * The ERR_* accessors return message text and nothing more. They test no map, asset or URL,
	 * throw nothing of their own and log nothing. A caller that has detected the problem must
	 * still raise or show it.
	 */
	public static String ERR_MAP_IMAGE_IS_NULL() { return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL); }
	public static String ERR_MAP_IS_NULL() { return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL); }
	public static String ERR_ASSET_DOWNLOAD_FAILED() { return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED); }
	public static String ERR_ASSET_WITH_ID_DOESNT_EXIST() { return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST); }
	public static String ERR_INVALID_URL() { return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL); }
	
	/**
	 * MENU_TEXT_SIZE only names a menu entry; any size the user chooses has to be stored and
	 * applied by the code that handles that menu.
	 */
	public static String MENU_TEXT_SIZE() { return Autour.getAndroidApplication().getString(R.string.MENU_TEXT_SIZE); }
	/**
	 * The version and language failure messages have ids of their own, apart from
	 * DOWNLOAD_FAILED_FATAL and the other failure texts; adding a new cause means adding a new
	 * resource and a new accessor.
	 */
	public static String DOWNLOAD_FAILED_VERSION_DEPRECATED() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED); }
	public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE() { return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE); }
	
	/**
	 * Returns the label whether or not a connection exists; no network state is read here. When
	 * called often, for example once per row from a list adapter, each call repeats the resource
	 * lookup, so holding the result in a local variable for one pass avoids the repeated work.
	 */
	public static String NO_CONNECTION_LABEL() { return Autour.getAndroidApplication().getString(R.string.NO_CONNECTION_LABEL); }
}
