package com.torlano.funny.model;

/**
 * Shared constants. The API names are endpoint names on the server, with the PHP suffix appended.
 */
public interface G
{
	// Appels de l'API
	String API_ADD_BLOCKED_USER = "add_blocked_user";
	String API_ADD_COMMENT = "add_comment";
	String API_ADD_LIKE = "add_like";
	String API_CHANGE_EMAIL = "change_email";
	String API_CHANGE_PASSWORD = "change_password";
	String API_COUNT_UNREAD = "count_unread";
	String API_DELETE_ACCOUNT = "delete_account";
	String API_DELETE_BLOCKED_USER = "delete_blocked_user";
	String API_DELETE_COMMENT = "delete_comment";
	String API_DELETE_CONTACT = "delete_contact";
	String API_DELETE_IMAGE = "delete_image";
	String API_FEED = "feed";
	String API_FOLLOW = "follow";
	String API_INFO_IMAGE = "info_image";
	String API_INFO_USER = "info_user";
	String API_LIST_BLOCKED_USERS = "list_blocked_users";
	String API_LIST_CATEGORIES = "list_categories";
	String API_LIST_COMMENTS = "list_comments";
	String API_LIST_CONTACTS = "list_contacts";
	String API_LIST_FOLLOWED = "list_followed";
	String API_LIST_FOLLOWERS = "list_followers";
	String API_LIST_IMAGES = "list_images";
	String API_LIST_IMAGES_FOLLOWED = "list_images_followed";
	String API_LIST_LAST_CONNECTED = "list_last_connected";
	String API_LIST_MAX_FOLLOWERS = "list_max_followers";
	String API_LIST_MAX_IMAGES = "list_max_images";
	String API_LIST_MESSAGES = "list_messages";
	String API_LIST_WALLS = "list_walls";
	String API_LOGIN = "login";
	String API_LOGOUT = "logout";
	String API_RELOGIN = "relogin";
	String API_REPORT_COMMENT = "report_comment";
	String API_REPORT_IMAGE = "report_image";
	String API_REPORT_USER = "report_user";
	String API_REPORT_WALL_MESSAGE = "report_wall_message";
	String API_REQUEST_CODE_EMAIL = "request_code_email";
	String API_RESET_PASSWORD = "reset_password";
	String API_SEND_IMAGE_ON_PROFILE = "send_image_on_profile";
	String API_SEND_MESSAGE_IMG = "send_message_img";
	String API_SEND_MESSAGE_TXT = "send_message_txt";
	String API_SIGNUP = "signup";
	String API_UNFOLLOW = "unfollow";
	String API_UPDATE_DEVICE = "update_device";
	String API_UPDATE_TOKEN = "update_token";
	String API_UPDATE_USER = "update_user";
	String API_VALIDATE_EMAIL = "validate_email";
	String API_WALL_READ = "wall_read";
	String API_WALL_WRITE = "wall_write";
	/**
	 * The timeouts are in milliseconds and are used by RemoteExecutor for every API call.
	 */
	int API_TIMEOUT_CONNECT = 15000;
	int API_TIMEOUT_READ = 15000;

	// Broadcasts
	String BROADCAST_NEW_PRIVATE_MESSAGE = "BROADCAST_NEW_PRIVATE_MESSAGE";
	String BROADCAST_NEW_PUBLIC_MESSAGE = "BROADCAST_NEW_PUBLIC_MESSAGE";
	String BROADCAST_NEW_COMMENT = "BROADCAST_NEW_COMMENT";
	String BROADCAST_COUNT_UNREAD_CHANGED = "BROADCAST_COUNT_UNREAD_CHANGED";
	String BROADCAST_LOGIN_LOGOUT = "BROADCAST_LOGIN_LOGOUT";
	String BROADCAST_PUSH = "BROADCAST_PUSH";
	String BROADCAST_PRESENT_INTERSTITIAL = "BROADCAST_PRESENT_INTERSTITIAL";

	// Params
	boolean D = false; // Mode debug
	boolean DEBUG_SDK_FACEBOOK = false; // Mode debug sdk Facebook
	boolean DO_NOT_SHOW_ADS = false; // Pour désactiver les pubs ici dans l'App et dans Admob
	boolean DO_NOT_SHOW_INTERSTITIAL = false; // Pour désactiver les interstitiels
	boolean FORCE_WELCOME = false; // Pour provoquer l'affichage de l'intro
	boolean TEST_SERVICE = false; // Lance le service en mode DEBUG
	boolean FORCE_TEST_DEVICE = false; // Provoque l'utilisation d'une id particulière
	boolean FORCE_TEST_DEVICE_FB = false; // Provoque l'utilisation d'une id facebook pour le test
	/**
	 * These are the public Google AdMob sample IDs, used only when FORCE_SAMPLE_AD_UNITS is true.
	 */
	boolean FORCE_SAMPLE_AD_UNITS = false; // Pour utiliser des identifiants de pub de test
	boolean FORCE_CONSENT = false; // Force la demande consentement européen (si région RGPD)
	boolean FORCE_INTERSTITIAL = false; // Force l'affichage inotopportun de pub interstitielle à tout isntant
	boolean USE_LOCAL_SERVER = false; // Pour utiliser le server local

	int GCM_RETRY_ALERT = 7;
	String PHP = ".php";
	/**
	 * This value is sent to the server to identify the device platform.
	 */
	String SYS_OS = "2";
	int IMG_TIMEOUT_CONNECT = 15000;
	int IMG_TIMEOUT_READ = 10000;

	// Identifiants de pubs de test
	String SAMPLE_AD_APP_ID = "ca-app-pub-3940256099942544~3347511713";
	String SAMPLE_AD_UNIT_BANNER = "ca-app-pub-3940256099942544/6300978111"; // Bannière
	String SAMPLE_AD_UNIT_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"; // Interstitielle
	String SAMPLE_AD_UNIT_REWARD = "ca-app-pub-3940256099942544/5224354917"; // Rewarded
	String SAMPLE_AD_UNIT_NATIVE = "ca-app-pub-3940256099942544/2247696110"; // Natif

	// Review et demandes de rates
	int RATE_NB_DAYS = 15;
	int RATE_NB_USES = 30;
	int RATE_LATER_HOURS = 48;
	int SESSION_LENGTH = 2;

	// Gestion des interstitielles
	int INTERSTITIAL_INTERVAL = 1; // Fréquence standard des pubs interstitielles
	/**
	 * This delay and the interval apply to interstitial scheduling done elsewhere.
	 */
	int INTERSTITIAL_DELAY_SINCE_LAUNCH = 30; // Temps minimal à attendre avant de présenter l'interstitielle après le lancement de l'App
}
