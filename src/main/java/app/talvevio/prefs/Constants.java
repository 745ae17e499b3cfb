/*
 * Gathers the fixed values the app shares between classes: keys for stored settings and state,
 * keys for values passed with intents and broadcasts, server addresses and relative paths, store
 * product identifiers, numeric codes and default values. Nothing here runs; callers read the
 * static fields directly, so each value is a contract between whoever writes a value and whoever
 * reads it back. Many key strings here must equal the literal keys that ImportTrayPreferences
 * writes when it copies data from the older preference file. Changing a key here without changing
 * the import leaves migrated data under a name no caller reads.
 */
package app.talvevio.prefs;

/**
 * Every member is static, so values are read straight off the class, as in Constants.PREF_TOKEN,
 * with no instance needed.
 */
public class Constants {

    public static final boolean DEF_VAL_WRITE_LOG = true;
    public static final boolean USE_LBS_DEFAULT = false;
    /**
     * Millisecond values: 10000 is ten seconds, 1000 one second and 50000 fifty seconds, so the
     * fast value is a tenth of the normal one and the wait is five times it.
     */
    public static final int DEF_VAL_INT_MS = 10000;
    public static final int DEF_VAL_FAST_MS = 1000;
    public static final int DEF_VAL_WAIT_MS = 50000;
    /**
     * Codes 1 to 6 each tag a different origin and must stay distinct; two equal codes could not
     * be told apart by whatever reads them back.
     */
    public static final int EXTRA_FROM_HISTORY = 1;
    public static final int EXTRA_FROM_BATTERY = 2;
    public static final int EXTRA_FROM_PLACES = 3;
    public static final int EXTRA_FROM_RMADS = 4;
    public static final int EXTRA_FROM_BBOX = 5;
    public static final int EXTRA_FROM_SMS_LOCATION = 6;
    public static final String NOTIFICATIONS_GROUP_KEY = "group_key_kidcontrol";
    /**
     * Given in km/h; a speed in metres per second must be multiplied by 3.6 before it is compared
     * with this, so 300 km/h corresponds to about 83.3 m/s.
     */
    public static final int SPEED_LIMIT_KMH_DEFAULT = 300;
    /**
     * Preference key strings like this one are short abbreviations; a stored value is found only
     * by this exact text, so renaming a key strands data already saved under the old text.
     */
    public static final String LAST_UPDATE_CHECK_PREF = "lstUpdtCheck";
    public static final String CURR_GPS_STATUS_PREF = "currGpsStatus";
    public static final String CURR_CHRGNG_ST_PREF = "currChrgStatus";
    public static final String CURR_NETWORK_PREF = "currNtwrkIs";
    public static final String UPDATE_LATER_PREF = "updateLater";
    public static final String IS_ADD_USER_SHOWED = "addUsrShowed";
    public static final String IS_ADD_GEOF_SHOWED = "addGfncShowed";
    public static final String KC_GFENCES_NTFCTN_SHOWED1 = "kcGfNtfShwd1";
    public static final String KC_GFENCES_NTFCTN_SHOWED2 = "kcGfNtfShwd2";
    public static final String WHATS_NEW_SHOWED_PREF = "whatsNewShow";
    public static final String KC_GFENCES_AMOUNT = "kcGfncsAmnt";
    /**
     * Absolute addresses like this one are used as they stand, unlike the relative paths further
     * down that begin with a slash.
     */
    public static final String CHECK_VERSION_URL = "http://s.tracker-service.example/getver";
    public static final String ADD_PURCHASE_ADDR = "http://go.tracker-service.example/purchase/add";
    public static final String ACC_STATUS_INFO = "accStatInfo";
    /**
     * Three fields joined by colons; splitting on ':' gives "0", "null" and "null", where the last
     * two are the four-letter text null rather than Java null, so a parser must compare against
     * that text.
     */
    public static final String ACC_STATUS_INFO_DFLT = "0:null:null";
    /**
     * Pattern for java.text date formatting: four-digit year, two-digit month (capital MM, since
     * lower-case mm would mean minutes) and two-digit day, joined by hyphens.
     */
    public static final String AccInfoDateFormat = "yyyy-MM-dd";
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_ANIMATE = "animate";
    public static final String IS_BBOX_SHOWED = "useBboxShowed";
    public static final String PROTECT_FLAG_PREF = "pflag";
    /**
     * Boxed Integer rather than int, unlike the millisecond defaults above; callers receive an
     * object and unbox it for arithmetic.
     */
    public static final Integer DEFAULT_INTERVAL = 5;
    public static final Integer DEFAULT_MAIN_ACTIVE_INTERVAL = 1;
    public static final String CURR_INTERVAL_PREF = "intervalInMinutes";
    /*default server for app*/
    public static final String SERVER4APP_DFLT = "https://s4.tracker-service.example/";
    /*preference key for saved SERVER4APP_DFLT*/
    public static final String SERVER4APP_PREF = "srvr";
    /*url for first request to kc in network*/
    public static final String FIRST_REQUEST_ADDRESS = "http://s.tracker-service.example/getserver";
    /* web url addr */
    public static final String INVITE_URL = "/invite";
    public static final String BLACKBOX = "/blackbox";
    /**
     * LOGIN_URL and REGISTER_GCM_URL end with a slash while their neighbours do not, so text
     * appended to them lands after a separator and text appended to the others does not.
     */
    public static final String LOGIN_URL = "/login/";
    /**
     * Also ends with a slash, so text appended to it forms a further path segment.
     */
    public static final String WAIT_SMS_LOCATION_ADDR = "http://go.tracker-service.example/api/waitls/";
    public static final String REGISTRATION_URL = "/register";
    public static final String REGISTER_GCM_URL = "/gcm/register/";
    public static final String RECEIVER_URL = "/receiver";
    public static final String REGISTRATION_URL_NEW = "/register2";
    public static final String CHECK = "/check";
    public static final String CHECK_HEALTH = "/check_health";
    public static final String ADDWATCH_ADDR = "http://go.tracker-service.example/user/adddevice";
    public static final String EXTRA_OPEN_PLACES = "openPlaces";
    public static final String EXTRA_OPEN_FAQ = "openFAQ";
    public static final String USER_AGENT_STRING = "kc_android";
    public static final String CUSTOM_HEADER = "rblrjynhjk";
    /**
     * Differs from ADDWATCH_ADDR only by the trailing 2 in its path; the two are separate
     * addresses.
     */
    public static final String ADDWATCH_ADDR2 = "http://go.tracker-service.example/user/adddevice2";
    public static String DEFAULT_CHANNEL_ID = "DEFAULT_CHANNEL";
    public static String DEFAULT_CHANNEL_NAME = "Default notification channel";
    public static String ALERT_CHANNEL_ID = "ALERT_CHANNEL";
    public static String ALERT_CHANNEL_NAME = "Alert notification channel";
    public static final String RM_ADS_PRODUCT_ID = "product.noads.kc";
    public static final String KC_RMADS_INFO_PREF = "kcRmAdsPref";
    public static final String KC_SOSTIME_PREF = "sosTmstmp";
    public static final String SKU_PRODUCT_ANNUAL_SUB = "product.annual.kc";
    public static final String SKU_PRODUCT_MONTHLY_SUB = "product.monthly.kc";
    public static final String SKU_PRODUCT_LIFETIME = "product.lifetime.kc";
    /**
     * Account type codes 0 to 3 are distinct, so each kind of account maps to exactly one number.
     */
    public static final int ACC_TYPE_DEFAULT = 0;
    public static final int ACC_TYPE_UNLIMIT = 1;
    public static final int ACC_TYPE_ANNUAL = 2;
    public static final int ACC_TYPE_MONTHLY = 3;
    public static final String AVATAR_CHANGE_ADDRESS = "http://go.tracker-service.example/api/objects/avatar/saveandroid";
    public static final String EXTRA_PHONE = "phoneExtra";
    public static final String EXTRA_COUNTRY = "countryExtra";
    public static final String EXTRA_ISPARENT = "isParentXtra";
    public static final String PREF_PHONE = "phone";
    public static final String PREF_FG_TRACKING_FLAG = "fgTrackingFlag";
    /* Intent extras */
    public static final String EXTRA_MESSAGE = "mssg";
    public static final String EXTRA_NAME_IAMFROM = "iAmFrom";
    public static final String GO_GO2_PREF = "gogo2";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_REFRESH = "rfrsh";
    public static final String EXTRA_REFRESH_PREMIUM = "rfrsh_premium";
    public static final String EXTRA_CHANGE_AVATAR = "change_avatar";
    public static final String EXTRA_NAME = "extraName";
    public static final String EXTRA_SID = "sid";
    public static final String EXTRA_OID = "oid";
    public static final String EXTRA_BACK = "back";
    public static final String EXTRA_QUICK_LOCATION = "quick_location";
    public static final String EXTRA_WATCH_ADDED = "watchadded";
    public static final String CHANGE_ACC_STAT_EXTRA = "chngAcStatus";
    public static final String PREF_NAME = "name";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_TOKEN = "token";
    /**
     * Same text as EXTRA_OID, and PREF_SID matches EXTRA_SID; they do not collide, because one
     * names a stored setting and the other a value passed with an intent, and each is kept in its
     * own map.
     */
    public static final String PREF_OID = "oid";
    public static final String PREF_SID = "sid";
    public static final String PREF_APP_VER = "appVersion";
    public static final String PREF_APP_ID = "appID";
    public static final String PREF_RCGNTN_TMSTMP = "rcgntn_tmstmp";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final Integer PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final int REQUEST_CHECK_SETTINGS_RESULTCODE = 2;
    public static final String WATCH_NAME_EXTRA = "watchName";
    public static final String WATCH_PHONE_EXTRA = "watchPhone";
    public static final String WATCH_KEY_EXTRA = "watchKey";
    /**
     * These three keys, like many others in this class, are copied by ImportTrayPreferences from
     * the older preference file under the same text.
     */
    public static final String PREF_IS_LOGIN = "isLogin";
    public static final String PREF_IS_PARENT = "isParent";
    public static final String PREF_SIDOID_ADDED = "isSidOidAdded";
    public static final String DONT_SHOW_STAR_PREF = "dnt_show_star";
    public static final String DONT_SHOW_SHARE_PREF = "dnt_show_share";
    public static final String KC_BBOX_IS_ENABLED = "kcBboxIsOn";
    public static final String KC_BBOX_LAST_TIME = "bboxLastTs";

    public static final String PREF_ASK_LCTN_STTNGS = "askLctnSttngs";



    public static final String SMS_RECD_INTENT_EXTRA = "recd_extra";

    /**
     * The import stores the older "premCnfrmSuccess" entry under this key, so the migrated value
     * ends up here.
     */
    public static final String PREF_PREM_CONFIRMED = "kcPremConfirmed";
    public static final String EXTRA_AD_CLOSED = "ad_closed";
    public static final String EXTRA_SHOW_AD = "show_ad";
    public static final String EXTRA_SHOW_SNACK = "show_snack";
    public static final String EXTRA_SMS_LOCATION_SUCCESS = "smsl_success_extra";
    public static final String EXTRA_SMS_DELIVERED = "sms_delivered_extra";
    public static final String EXTRA_CANCEL_UPDATE = "cancel_update";
    public static final String EXTRA_OLD_LAST_UPDATE = "old_last_upd";

    public static final String RECEIVE_NTFCTN_PREF = "receiveNotification";
    public static final String NTFCTN_SOUND_PREF = "ntf_sound";
    public static final String NTFCTN_VIBRT_PREF = "ntf_vibro";
    public static final int NTFCTN_VIBRATE_DEFAULT = 1;
    public static final String PREF_OFF_MODE = "offMode";
    public static final String PREF_UPDATETIME = "updatetime";
    public static final String PREF_LATITUDE = "latitude";
    public static final String PREF_LONGITUDE = "longitude";
    public static final String PREF_ACCURACY = "accuracy";
    public static final String PREF_DIRECTION = "direction";
    public static final String PREF_LAST_RECD_PHONE = "recd_phone";
    public static final String PREF_RECD_IS_SENT = "recd_sent";
    public static final String PREF_ALTITUDE = "altitude";
    public static final String PREF_SPEED = "speed";
    /**
     * SMS command texts include the leading '#'; SMS_COMMAND_GETL below has the same form.
     */
    public static final String SMS_COMMAND_RECD = "#recd";
    public static final String PREF_LOCATION_TIME = "locationTime";
    public static final String PREF_BAT_LEVEL = "batteryLevel";
    public static final String PREF_BAT_TIME = "batteryTime";
    public static final String PREF_LOCATION_METHOD = "locationmethod";
    public static final String PREF_LAC = "lac";
    public static final String PREF_CID = "cid";
    public static final String PREF_MCC = "mcc";
    public static final String PREF_MNC = "mnc";
    public static final String PREF_CELL_TIME = "tsgsm";
    public static final String PREF_LAST_GETL_TIME = "getl_last_tms";
    public static final String SMS_COMMAND_GETL = "#getl";
    public static final String PREF_SMSL_SCREEN_SHOWED = "smsLocScrShowed";
    public static final String READY_4_SEND_PREF = "readyforsend";
    public static final String FORCE_RELOAD_WEBVIEW_PREF = "forcereloadwv";
    /** for checking  for first start of application */
    public static final String PREF_FIRST_START_FLAG = "firstTimeLoadingFlag";
    public static final String SHOW_MAP4CHILD_PREF = "map4child";
    public static final String BROADCAST_SMS_LOCATION = "smslocation_broadcast";
    /**
     * Broadcast action text; sender and receiver must use this exact string for the broadcast to
     * match the receiving filter.
     */
    public static final String BROADCAST_UPDATE_ACTION = "kidcontrol.updatebroadcast";
    /* signature permission that a sender needs to reach the app's own broadcast receivers */
    public static final String BROADCAST_PERMISSION = "app.talvevio.permission.BROADCAST";
    public static final String PREF_RCGNTN_ACTVTY = "rcgntn_actvty";
    public static final String USE_LBS_PREF = "useLbs";
    public static final Boolean DEFAULT_RECEIVENOTIFICATION = true;
    /*time in ms for activating requesting locations*/
    public static final String PREF_LCTN_REQ_INT_MS = "adv_lctn_int";
    /*time in ms for fast activating requesting locations*/
    public static final String PREF_LCTN_REQ_FAST_MS = "adv_lctn_fast";
    /*value in ms for waiting locations*/
    public static final String PREF_LCTN_REQ_WAIT_MS = "adv_wait";
    /*value for once updating location*/
    public static final String PREF_LCTN_REQ_ONCE_UPDATE = "adv_once_update";
    /*whether to write log*/
    public static final String PREF_WRITE_LOG = "adv_wr_log";
    public static final String PREF_SPEED_FILTER_LIMIT = "adv_speed_filter";
    public static final String PREF_SPEED_FILTER_ENABLED = "adv_speed_filter_on";
    /*url for sending sos*/
    public static final String SOS_SENDING_ADDR = "http://go.tracker-service.example/api/cmd/sos";

    public static final String PREF_RINGER_MODE = "ringerMode";

    /*pref for getting screen state - on/off*/
    public static final String PREF_SCREEN_IS_ON = "screenIsOn";
}
