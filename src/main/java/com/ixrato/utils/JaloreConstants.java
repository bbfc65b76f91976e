/*
 * Holds the app's shared constants as interface fields, so a class such as NewsHelper can
 * implement the interface and use them unqualified, while Utility names them through the
 * interface. The groups are server endpoint URLs built on one host base, JSON status keys and
 * values, intent extra keys, contact category codes, the preference file name with its keys,
 * millisecond durations, the MQTT broker address, notification action strings and a directory
 * name. Every value is a compile-time constant, so classes that use one may carry a copy of it and
 * need rebuilding when it changes.
 */
package com.ixrato.utils;

public interface JaloreConstants {

    /**
     * Ends with a slash, so every URL below appends a path with no leading slash, and changing it
     * moves every endpoint at once.
     */
    public static final String HOSTNAME = "https://app.citysite.example/";

    public static final String URL_UPDATE_VIEWS = HOSTNAME + "webservices/updateViewCount.php";
    public static final String URL_BANNER = HOSTNAME + "ServiceBanner";
    public static final String URL_NEWS = HOSTNAME + "ServiceNews";
    /**
     * Resolves to the same endpoint as URL_NEWS.
     */
    public static final String URL_NEWS_DETAIL = HOSTNAME + "ServiceNews";
    public static final String URL_PROCESS_PHONE = HOSTNAME + "ServicePhone";
    public static final String URL_APP_UPDATE = HOSTNAME + "ServiceAppUpdate";
    public static final String URL_OFFERS = HOSTNAME + "ServiceOffer";
    public static final String URL_SHOP = HOSTNAME + "ServiceShop";
    public static final String URL_NOTI_EVENT = HOSTNAME + "webservices/updateNotificationClickSwipeCount.php";
    public static final String URL_TOKEN_SUBMIT = HOSTNAME + "webservices/storeToken.php";
    public static final String URL_JOBS = HOSTNAME + "webservices/getJobsList.php";
    public static final String URL_JOB_DETAIL = HOSTNAME + "webservices/getJobDetail.php";
    public static final String URL_BUS = HOSTNAME + "ServiceBus";
    public static final String URL_REFERRAL = HOSTNAME + "ServiceRefer";
    public static final String URL_WALLET = HOSTNAME + "ServiceWallet";
    public static final String URL_AD_DETAILS = HOSTNAME + "webservices/getAdDetails.php";
    public static final String URL_ADVERTISER_LOGIN = HOSTNAME + "webservices/loginAdvertiser.php";
    public static final String URL_ADVERTISER_ADS = HOSTNAME + "webservices/getAdvertisersAds.php";
    public static final String URL_AD_CLICK_LOGS = HOSTNAME + "webservices/getAdClickLogs.php";
    public static final String URL_AD = HOSTNAME + "webservices/getAd.php";
    public static final String URL_AD_LIST = HOSTNAME + "webservices/getAllAdvertises.php";

    public static final String URL_DISCUSSION = HOSTNAME + "ServiceDiscussion";
    public static final String URL_THOUGHT = HOSTNAME + "ServiceThought";
    public static final String URL_NEWS_LIKE = HOSTNAME + "webservices/newslike.php";
    public static final String URL_NEWS_IS_LIKED = HOSTNAME + "webservices/getNewsLiked.php";

    public static final String URL_CONTACTS = HOSTNAME + "webservices/getContacts.php";

    /**
     * The two status values sit beside the key names used for the status and the error message in
     * server responses.
     */
    public static final String JSON_STATUS_OK = "ok";
    public static final String JSON_STATUS_ERROR = "error";
    public static final String JSON_STATUS = "status";
    public static final String JSON_STATUS_ERRORMSG = "errormsg";

    /**
     * INTENT_EXTRA_NEWS and KEY_PREF_NEWS hold the same string, but one keys intent extras and the
     * other keys preferences, so they never meet in the same map.
     */
    public static final String INTENT_EXTRA_NOTI_ID = "AJ_NOTI_ID";
    public static final String INTENT_EXTRA_JOB_ID = "AJ_JOB_ID";
    public static final String INTENT_EXTRA_JOB = "AJ_JOB";
    public static final String INTENT_EXTRA_NEWS = "AJ_NEWS";
    public static final String INTENT_EXTRA_NEWS_ID = "AJ_NEWS_ID";
    public static final String INTENT_EXTRA_UPDATE_APP = "AJ_UPDATE_APP";
    public static final String INTENT_EXTRA_AD_ID = "AJ_AD_ID";

    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "AJ_FROM_NOTIFICATION";

    public static final String INTENT_EXTRA_TOPIC_ID = "AJ_TOPIC_ID";
    public static final String INTENT_EXTRA_TOPIC_NAME = "AJ_TOPIC_NAME";
    public static final String INTENT_EXTRA_THOUGHT_ID = "AJ_THOUGHT_ID";

    public static final String INTENT_EXTRA_CONTACT_ID = "AJ_CONTACT_ID";
    public static final String INTENT_EXTRA_CONTACT_LABEL = "AJ_CONTACT_LABEL";

    /**
     * Category codes run 1 to 5 and must stay distinct, so a new category needs an unused value.
     */
    public static final int CONTACT_SCHOOL = 1;
    public static final int CONTACT_COLLEGE = 2;
    public static final int CONTACT_HOSPITAL = 3;
    public static final int CONTACT_TRANSPORT = 4;
    public static final int CONTACT_SHOPPING = 5;


    /**
     * Name of the one private preference file that NewsHelper and Utility open for the keys below.
     */
    public static final String SHARED_PREF = "AJ_PREF";


    public static final String KEY_PREF_TOKEN = "AJ_TOKEN";

    public static final String KEY_BANNERS = "AJ_BANNERS";

    public static final String KEY_NAME = "AJ_NAME";
    public static final String KEY_EMAIL = "AJ_EMAIL";
    public static final String KEY_MOBILE = "AJ_MOBILE";
    public static final String KEY_IS_REF_CODE_MARK_PENDING = "AJ_IS_REF_CODE_MARK_PENDING";
    public static final String KEY_REF_CODE_INSTALLED = "AJ_REF_CODE_INSTALLED";
    public static final String KEY_IMEI = "AJ_IMEI";

    public static final String KEY_USER_ID = "AJ_user_id";
    public static final String KEY_LAST_DISS_NOTI_TIME = "LAST_NOTI_TIME";
    public static final String KEY_OWNER_NAME = "AJ_owner_name";
    /**
     * Evaluates to 60,000 ms, one minute; the int product is widened to long, which holds because
     * the value is small.
     */
    public static final long REQUIRED_TIME_DIFF_FOR_AD = 60 * 1000;
    public static final String KEY_LAST_AD_DISPLAY = "AJ_ad_display";
    public static final String KEY_AD_AD_TRIGGER = "AJ_ad_trigger";
    public static final String KEY_CUSTOMER_NAME = "CUSTOMER_NAME";

    public static final String KEY_AD_ALARM = "AJ_ad_alarm";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; the trailing l makes the product long.
     */
    public static final long AD_ALARM_TIME_INTERVAl = 60 * 60 * 1000l;
    /**
     * 60,000 ms, one minute.
     */
    public static final long AD_ALERT_TIMEOUT = 60 * 1000;
    /**
     * NewsHelper falls back to this key when the news type matches none of the three types below.
     */
    public static final String KEY_PREF_NEWS = "AJ_NEWS";
    /**
     * NewsHelper compares these strings to the requested type to pick the matching preference key.
     */
    public static final String NEWS_TYPE_LOCAL = "local";
    public static final String NEWS_TYPE_NATIONAL = "national";
    public static final String NEWS_TYPE_SPORTS = "sports";

    /**
     * Each key holds a JSON object whose "response" array NewsHelper.getNewsByID searches by id.
     */
    public static final String KEY_PREF_LOCAL_NEWS = "AJ_LOCAL_NEWS";
    public static final String KEY_PREF_NATIONAL_NEWS = "AJ_NATIONAL_NEWS";
    public static final String KEY_PREF_SPORTS_NEWS = "AJ_SPORTS_NEWS";
    public static final String KEY_PREF_JOBS = "AJ_JOBS";
    public static final String KEY_PREF_THOUGHTS = "AJ_THOUGHTS";


    public static final String KEY_PREF_COUNT_NEWS_VIEW_FOR_AD = "AJ_NEWS_VIEW_FOR_AD";
    public static final String KEY_PREF_ADS = "AJ_ADS";
    public static final String KEY_PREF_AD = "AJ_AD";
    /**
     * A plain count of 3 that sits beside the news-view counter key above.
     */
    public static final int MAX_NEWS_VIEW_FOR_AD = 3;


    //advertiser info
    public static final String KEY_ADVERTISER_LOGGEDIN = "AJ_ADVERTISER_LOGGED_IN";
    /**
     * Keys for the advertiser's details, stored next to the logged-in flag above.
     */
    public static final String KEY_ADVERTISER_COMPANY = "AJ_advertiser_company";
    public static final String KEY_ADVERTISER_ID = "AJ_advertiser_id";
    public static final String KEY_ADVERTISER_ADDRESS = "AJ_advertiser_address";
    public static final String KEY_ADVERTISER_EMAIL = "AJ_advertiser_email";
    public static final String KEY_ADVERTISER_LANDLINE = "AJ_advertiser_landline";
    public static final String KEY_ADVERTISER_MOBILE = "AJ_advertiser_mobile";
    public static final String KEY_ADVERTISER_NAME = "AJ_advertiser_name";


    /**
     * Uses the tcp scheme and gives the broker host with no path.
     */
    public static final String MQTT_BROKER = "tcp://citysite.example";

    //notification
    public static final String ACTION_NOTI_CLICKED = "AJ_NOTIFICATION_CLICKED";
    /**
     * Action strings for a notification being clicked or swiped away.
     */
    public static final String ACTION_NOTI_SWIPED = "AJ_NOTIFICATION_SWIPED";

    //files
    public static final String APNA_JALORE_DIR = "IxraTo";
}
