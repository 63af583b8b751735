/*
 * Holds the shared constants for the app: the server endpoint, key names for JSON payloads and
 * bundles, intent action strings, preference keys, fragment tags and date patterns. Every field is
 * static final. Only SERVER_NAME and the fetch URL built from it depend on runtime input, and that
 * input is read once from a system property when the class initialises. Several keys double as
 * JSON field names that Issue reads and writes, so changing a value here changes both the payloads
 * it parses and the JSON it produces.
 */
package com.melvarex.model;

/**
 * All members are static constants, so nothing here needs an instance and there is no mutable
 * state to share between threads.
 */
public class GenericConst {
	/**
	 * Multiplying a length of 100 by this factor gives about 161.8, and dividing 100 by it gives
	 * about 61.8.
	 */
	public static final double GOLDEN_RATIO = 1.6180339887;
	
	/**
	 * Square root of two, the side ratio of ISO 216 sheets such as A4: a short side of 1000 scales
	 * to a long side of about 1414.2.
	 */
	public static final double ISO_A4_RATIO = 1.4142135624;
	
	/********************************************************************************************
     * TOKENS AND SERVER PARAMETERS
     *********************************************************************************************/
	private static final String prod = "https://api.kiosk.example/api52/";
	private static final String preprod = "https://preprod-api.kiosk.example/api52/";
	/**
	 * Selects the server root. FETCH_APPLICATION_DATA_URL is built from it when the class loads,
	 * so switching servers means setting the system property "kiosk.server.root" first. Both roots end with "/", so endpoint names
	 * are appended directly.
	 */
	private static final String SERVER_NAME = System.getProperty("kiosk.server.root", prod);
    
	/**
	 * Same string as EXTRA_MESSAGE, so in one JSON object or bundle both names address a single
	 * entry and the later write replaces the earlier one.
	 */
	public static final String MESSAGE = "message";
	public static final String TOKEN = "token";
    public static final String VERSION = "version";
    public static final String APP_ID_PARAM = "appId";
    public static final String OS = "os";
    public static final String ANDROID = "ANDROID";
    /**
     * With the property unset, this is the production root followed directly by the endpoint name.
     * A root supplied through the property without a trailing slash would fuse the endpoint name
     * onto its last path segment, because nothing inserts a separator.
     */
    public static final String FETCH_APPLICATION_DATA_URL = SERVER_NAME + "fetchApplicationData";
    
    /********************************************************************************************
     * BUNDLE PARAMETERS
     *********************************************************************************************/

	public static final String ACTIVATE_PUSH = "activate_push";
	/**
	 * Issue.fillObjectFromJSON parses publicationDate with this pattern when an issue arrives
	 * without a name, then reprints the date as dd/MM/yyyy, turning year-month-day text into
	 * day/month/year with slashes.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Intent actions are matched by whole-string equality, so senders and filters have to use this
	 * value verbatim.
	 */
	public static final String ACTION_READ = "com.melvarex.pourlascience.action.READ";

	/**
	 * Unlike ACTION_READ and the download actions, these two identifiers carry no package-style
	 * prefix.
	 */
	public static final String ACTION_MCI_SEARCH = "mciSearch";
	public static final String ACTION_RVF_SEARCH = "rvfSearch";

	public static final String ACTION_PREFIX = "mozzo://";

	public static final String ACTION_PARAM_URL = "action_url";

	public static final String ACTION_PARAM_STORE_URL = "action_store_url";

	public static final String ACTION_PARAM_SHARED_URL = "action_shared_url";

	public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";

	public static final String ACTION_PARAM_HTML_DATA = "html_data";
    
    /********************************************************************************************
     * REFLOW PARAMETERS
     *********************************************************************************************/

    public static final String REFLOW_GALLEY_URL = "http://launchgallery.example";

    public static final String ENRICHMENT_FOLDER = "enrichment";

    public static final String REFLOW_FOLDER = "reflow";

    public static final String START_PAGE = "START_PAGE";

    public static final String PROFILES = "profiles";

    public static final String HAS_REFLOW = "HAS_REFLOW";

    public static final String READER_MODE = "readerMode";

    public static final String CONTEXT = "context";

    /********************************************************************************************
     * BROADCAST RECEIVER PARAMETERS
     *********************************************************************************************/
	public static final String ACTION_START_DOWNLOAD = "com.melvarex.pourlascience.action.START_DOWNLOAD";
	/**
	 * The four download actions share one prefix and differ only in the segment after "action.";
	 * each must stay distinct, since an intent matches a filter only when the action strings are
	 * equal.
	 */
	public static final String ACTION_STOP_DOWNLOAD = "com.melvarex.pourlascience.action.STOP_DOWNLOAD";
	public static final String ACTION_CANCEL_DOWNLOAD = "com.melvarex.pourlascience.action.CANCEL_DOWNLOAD";
	public static final String ACTION_RESUME_DOWNLOAD = "com.melvarex.pourlascience.action.RESUME_DOWNLOAD";
	
	public static final String ISSUES = "issues";
    public static final String WIFI_ONLY = "wifi_only";

    public static final String REGISTRATION_ID_PARAM = "regId";
    
    public static final String EXTRA_MESSAGE = "message";

	/********************************************************************************************
     * JSON ENTITIES
     *********************************************************************************************/
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_MESSAGE = "errorMessage";

	/**
	 * Integer purchase-type codes compared by value, so the two must stay distinct. They are
	 * separate from the text product types ("free", "consumable", "non-consumable") that Issue
	 * writes under PRODUCT_TYPE.
	 */
	public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;
	public static final int PURCHASE_TYPE_INAPP = 1;
	
	public static final String VISIBLE = "visible";
    public static final String RSS_DATE_FORMAT_1 = "yyyy-MM-dd'T'HH:mm:ss+SS:SS";
    /**
     * In SimpleDateFormat, kk counts hours 1 to 24, so midnight is written as 24 rather than 00,
     * and Z reads or writes a numeric zone offset such as +0100. EEE and MMM are locale-dependent
     * names, so the formatter's locale has to match the language of the text.
     */
    public static final String RSS_DATE_FORMAT_2 = "EEE, dd MMM yyyy kk:mm:ss Z";
    public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";

    /********************************************************************************************
     * XML KEYS FOR PREFERENCES
     *********************************************************************************************/
	public static final String RANDOM = "random";

	public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";

	public static final String TITLE = "title";

	public static final String CURRENT_PAGE = "CURRENT_PAGE";
	public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
	public static final String CONTENT_DATE = "CONTENT_DATE";
	public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
	public static final String ISSUE_DIR = "ISSUE_DIR";
	public static final String MENU_STATE = "MENU_STATE";
	public static final String READING_DIRECTION = "READING_DIRECTION";
    public static final String REFLOW_TYPE = "REFLOW_TYPE";
	
	public static final String USER_PREFS = "user_prefs";
    /**
     * Holds the same string as USER_PREFS, so both names refer to one and the same store of
     * values.
     */
    public static final String APP_PREFS = "user_prefs";
	public static final String ISSUE_PRICE = "ISSUE_PRICE";

	public static final String CORPORATE_PROFILE = "profile";

	public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;

	public static final String PREVIEW_PERIOD = "PREVIEW_PERIOD";
	public static final String PLAY_MODE = "PLAY_MODE";

    public static final String DEBUG_ENVIRONMENT = "DEBUG";
    public static final String SOFTWARE_VERSION_NUMBER = "5.2.2";
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    // SEARCH
    public static final String SEARCH_MODE = "searchMode";
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR = "OR";
    public static final String READER_SEARCH_ENABLED = "SEARCH_ENABLED";
    public static final String READER_SEARCH_ACTIVATED = "SEARCH_ACTIVATED";
    public static final String KEYWORDS = "keywords";
    public static final String READER_SEARCH_KEYWORD = "SEARCH_KEYWORD";
    public static final String READER_SEARCH_RESULT_FOUND_AT_PAGE = "SEARCH_RESULT_FOUND_AT_PAGE";
	public static final String CONTENTS_TS = "contentTs";
	public static final String CONTENT_IDS = "contentIds";
	public static final String SCREEN_RESOLUTION = "screenResolution";
	public static final String CURRENT_TS = "currentTs";

    // Kiosk parameters
    public static final String KIOSK_USER_TOKEN = "kioskUserToken";
    /**
     * Key of an issue's id in JSON. Issue.fillObjectFromJSON reads it with getString, so a payload
     * without it throws JSONException, and parseToJSON always writes it.
     */
    public static final String CONTENT_ID = "contentId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String LOCALE = "locale";
    /**
     * Issue reads this key with optString, so a missing product id becomes an empty string instead
     * of an error.
     */
    public static final String PRODUCT_ID = "productId";
    /**
     * Issue writes "free", "non-consumable" or "consumable" under this key, and on reading it maps
     * any other text to a managed purchase.
     */
    public static final String PRODUCT_TYPE = "productType";
    public static final String ORDER_ID = "orderId";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String AUTO_RENEWING = "autoRenewing";

	public static final String XML_FILES = "xmlFiles";
	public static final String FILE_URL = "fileUrl";

	// kiosk specific fields
	public static final String DEVICE_TYPE = "deviceType";
	public static final String UUID = "uuId";

	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";

	/**
	 * Each fragment tag value differs from the rest; new tags must stay unique so that two
	 * fragments never share one.
	 */
	public static final String CORPORATE_CONNECTION_FRAGMENT_TAG = "corporate_connection_fragment";
	public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
	public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
	public static final String WORK_FRAGMENT_TAG = "work_fragment";
    public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";
    public static final String BACKUP_FRAGMENT_TAG = "backup_fragment";
	public static final String STORE_SUBSCRIPTION_FRAGMENT_TAG = "store_subscription_fragment";
	public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
	public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";

	public static final String TERMS_FRAGMENT_TAG = "terms_fragment";
	public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
	public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";
	public static final String SUPPORT_FRAGMENT_TAG = "support_fragment";

	public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
	public static final String WEB_FRAGMENT_TAG = "web_fragment";
	public static final String INTERSTITIAL_FRAGMENT_TAG = "interstitial_fragment";
	public static final String SPLASHSCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";
	public static final String SPLASHSCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";
    public static final String SPLASHSCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";

    public static final String ARTICLE_ID = "articleId";
    public static final String RUBRICS = "rubrics";
    public static final String RUBRIC_ID = "rubricId";
    public static final String RUBRIC_IDS = "rubricIds";
    public static final String PERIODICITY = "periodicity";
    /**
     * Short text codes stored under PERIODICITY; each value must stay distinct so that one code
     * maps to only one period.
     */
    public static final String PERIODICITY_ONE_WEEK = "d7";
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String PERIODICITY_THREE_MONTHS = "m3";
    public static final String PERIODICITY_SIX_MONTHS = "m6";
    public static final String PERIODICITY_ONE_YEAR = "y1";
    public static final String COMPILATION_TYPE = "compilationType";

    // Extracts
    public static final String EXTRACT_POSITION = "extract_position";
    public static final String EXTRACTS_LIST = "extracts_list";

}
