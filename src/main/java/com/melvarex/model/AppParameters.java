package com.melvarex.model;

import java.util.List;

/**
 * <b>Description</b>
 * <p>
 * Application parameter container
 * </p>
 * Any value can be set by a static assignation eg:
 * AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = 5;
 */
public class AppParameters {

	/********** All public parameters **********/

	/** Determine if the application is a corporate case */
	public static boolean IS_APPLICATION_A_CORPORATE;

	/** Contains the application id */
	public static String APP_ID;

	/**
	 * Like every field here, this is a mutable static with no initializer. It reads null until the
	 * app assigns it, and one assignment changes it for the whole process.
	 */
	public static String ONE_NEXT_ID;

	/** Data refresh frequency in seconds */
	public static int REFRESH_DATA_FREQ_IN_SECONDS;

	/** URL of the service to fetch the content ids list */
	public static String FETCH_CONTENT_IDS_LIST_URL;

	/** URL of the service to fetch data */
	public static String FETCH_CONTENT_URL;

	/** URL used for monitoring */
	public static String MONITORING_URL;

	/** URL of the servlet to perform login to Corporate */
	public static String LOGIN_TO_CORPORATE_URL;

	/** URL of one of the web pages to intercept on the Corporate site */
	public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;

	/** URL of the service to perform login to Corporate by profile */
	public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;

	/** Content server used for search */
	public static String CONTENT_SEARCH_ENGINE_URL;

	/** Mozzo server used for purchase */
	public static String MOZZO_STORE_URL;

	/** URL of the receipt validation servlet */
	public static String GOOGLE_BILLING_URL;

	/** URL of the service used to register to push notifications */
	public static String REGISTER_TO_PUSH_URL;

	/** URL of the service used to spare code activation */
	public static String NOTIFY_SPARE_ACTIVATION_URL;

	/** URL to check for content updates */
	public static String CHECK_CONTENT_UPDATE_URL;

	/** URL of the service used to restore google purchase */
	public static String GOOGLE_PURCHASE_RESTORE_URL;

	/** URL of the service used to change password */
	public static String PASSWORD_CHANGE_URL;

	/** URL of the service used to login to the editor */
	public static String LOGIN_TO_EDITOR_URL;
	
	/** list of corporate spare code */
	public static List<String> SPARE_APPLIANCE_CODES;

	/** is the application free */
	public static boolean IS_APPLICATION_FREE;
	
	/**
	 * Flags here are independent statics. None is derived from IS_APPLICATION_A_CORPORATE, and
	 * each reads false until assigned.
	 */
	public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;

	/**
	 * Reads false until the app sets it.
	 */
	public static boolean IS_FREE_DEVICE;
	
	/**
	 * Reads false until the app sets it.
	 */
	public static boolean IS_MOZZO_READER_DEVICE;

	/**
	 * Reads false until assigned. The EDITOR_SUBSCRIPTION_* values below are separate statics and
	 * keep their values whatever this flag holds.
	 */
	public static boolean EDITOR_SUBSCRIPTION_ENABLED;

	/** the title of the editor subscription screen */
	public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;

	/** description of the editor subscription screen */
	public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;

	/** URL of the editor subscription web site */
	public static String EDITOR_SUBSCRIPTION_URL;

	/** Base URL of the preview images */
	public static String PREVIEW_IMAGES_BASE_URL;

	/** Duration of the preview if the preview is enabled */
	public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;

	/** Mode of preview display */
	public static PreviewMode PREVIEW_MODE;

	/** Preview pages list */
	public static List<Integer> DEFAULT_PREVIEW_PAGES;

	/** FCAD server base url */
	public static String FCAD_SERVER_URL;

	/** FCAD interstitial id */
	public static String FCAD_INTERSTITIAL_ID;

	/** Relative path to the RSS base local dir */
	public static String RSS_FILES_PATH;

	/** Relative path to the IMG files base local dir */
	public static String IMG_FILES_PATH;

	/** Relative path to the issue files base local dir */
	public static String ISSUE_FILES_PATH;

	/** Relative path to the cache files dir */
	public static String CACHE_FILES_PATH;

	/** Path to the local dir of the issue tables of contents */
	public static String ISSUE_TABLE_OF_CONTENTS_PATH;
	
	/** Value for SAS site ID */
	public static int SAS_SITE_ID;

	/** Value for SAS Interstitial page ID */
	public static String SAS_INTERSTITIAL_PAGE_ID;

	/** Value for SAS Interstitial format ID */
	public static long SAS_INTERSTITIAL_FORMAT_ID;

	/** Number of SAS Interstitial page */
	public static int SAS_INTERSTITIAL_PAGE_COUNT;

	/** SAS base URL */
	public static String SAS_BASE_URL;

	/** Search engine mode */
	public static SearchMode SEARCH_MODE;

	/**
	 * defines if the login view is closed after sign in
	 */
	public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;

	/**
	 * all sections of push should be disabled
	 */
	public static boolean PUSH_DISABLED;

	/**
	 * downloads are only allowed on wifi
	 */
	public static boolean DOWNLOAD_ON_WIFI_ONLY;

	/**
	 * whether the signature is displayed on the app
	 */
	public static boolean IS_SIGNATURE_VISIBLE;

	/**
	 * description displayed in the about view
	 */
	public static String ABOUT_VIEW_DESCRIPTION;

	/**
	 * logo displayed in the about view
	 */
	public static String ABOUT_VIEW_LOGO_URL;

	/**
	 * signature displayed in the about view
	 */
	public static String ABOUT_VIEW_SIGNATURE_URL;

	/**
	 * Key used for validation of Receipt
	 */
	public static String BASE_64_ENCODED_PUBLIC_KEY;

	/**
	 * whether registered purchases are ignored
	 */
	public static boolean IGNORE_REGISTERED_PURCHASES;

	/**
	 * Reads null until assigned, so readers must allow for null.
	 */
	public static String SUBSCRIPTION_USAGE_INFO;

	/**
	 * e-mail address in support of application (Set uniquely per app)
	 */
	public static String SUPPORT_SERVICE_EMAIL;
	
	/** URL used for the share action **/
	public static String SHARE_APP_URL;
	
	/**
	 * authentication strategy to corporate server need to be set in the app
	 * (Set uniquely per app)
	 */
	public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;

	/**
	 * authentication form is replaced by a web page
	 */
	public static String CORPORATE_WEB_LOGIN_URL;

	/**
	 * header of the store subscription screen
	 */
	public static String STORE_SUBSCRIPTION_HEADER_URL;

	/** Splash screen background */
	public static String SPLASHSCREEN_BACKGROUND_URL;

	/** Logo view */
	public static String SPLASHSCREEN_LOGO_URL;

	/**
	 * signature logo displayed on the splash screen (Set uniquely per app)
	 */
	public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;

	/** Title of the screen for authentication to that corporate */
	public static String CORPORATE_SIGN_IN_PAGE_TITLE;

	/** text to be displayed with the credentials */
	public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;

	/** Placement of the band on the covers */
	public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;

	/** Subscription the user is sent to by default */
	public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION;

	/** whether the user feedback popup can be displayed */
	public static boolean FEEDBACK_POPUP_ENABLED;

	/** Minimum time in milliseconds between two reads counted for the user feedback */
	public static long READER_USAGE_MIN_TIME_INTERVAL;

	/** Number of counted reads before the user feedback popup is offered */
	public static int READER_USAGE_COUNT_THRESHOLD;

	/** URL of the application page on the store */
	public static String APP_STORE_PAGE_URL;

}
