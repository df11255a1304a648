/*
 * Collects the backend addresses. The API endpoints share one prefix built from BASE_URL, so
 * changing BASE_URL moves all of them together.
 */
package com.jaltavik.english11000;

/** Backend endpoints. */
public final class AppWebConfig {
    public static final boolean BACKEND_ENABLED = true;

    /** Public web origin, without a trailing slash. */
    public static final String BASE_URL = "https://backend.example";

    /** Plan landing page. */
    public static final String PLANS_URL = BASE_URL + "/index.php?option=com_english11000&view=plans";

    /**
     * Each constant below appends a task name to this prefix; for example ACTIVATE_FREE_URL ends
     * in task=api.activatefree, which ActivationManager posts to, and ANALYTICS_SYNC_URL ends in
     * task=api.analytics for AnalyticsSyncJobService.
     */
    private static final String API = BASE_URL + "/index.php?option=com_english11000&task=api.";
    public static final String BOOTSTRAP_URL = API + "bootstrap";
    public static final String REGISTER_URL = API + "register";
    public static final String CHECKOUT_URL = API + "checkout";
    public static final String ACTIVATE_FREE_URL = API + "activatefree";
    public static final String BAZAAR_PURCHASE_URL = API + "bazaarpurchase";
    public static final String GOOGLE_PLAY_PURCHASE_URL = API + "googleplaypurchase";
    public static final String MYKET_PURCHASE_URL = API + "myketpurchase";

    /** Deep link that returns to the app after a purchase. */
    public static final String RETURN_SCHEME = "english11000";
    /**
     * RETURN_SCHEME, this host and RETURN_PATH are the three parts of the return URI, so they have
     * to be changed together.
     */
    public static final String RETURN_HOST = "purchase";
    public static final String RETURN_PATH = "/complete";

    /**
     * Reading the constant declared just below works because it is a compile-time constant.
     */
    public static boolean voicePackDeliveryActive() { return VOICE_PACK_DELIVERY_ENABLED; }
    public static final boolean VOICE_PACK_DELIVERY_ENABLED = true;

    public static final String CONTENT_URL = API + "content";
    public static final String ACCESS_REQUEST_URL = API + "accessrequest";

    public static final String ENTITLEMENT_CHECK_URL = API + "entitlement";
    public static final String REFERRAL_STATUS_URL = API + "referralstatus";
    public static final String PAYOUT_REQUEST_URL = API + "payoutrequest";
    public static final String ANALYTICS_SYNC_URL = API + "analytics";
    public static final String PROGRESS_SYNC_URL = API + "progresssync";
    public static final String UPDATE_CHECK_URL = API + "release";
    public static final String FEEDBACK_UPLOAD_URL = API + "feedback";
    public static final String FEEDBACK_STATUS_URL = API + "feedbackstatus";
    public static final String INSTALL_SOURCE_URL = API + "installsource";
    public static final String MARKET_REGION_URL = API + "marketregion";
    public static final String VOICE_PACK_URL = API + "audiopack";
    public static final String VOICE_PACK_ACK_URL = API + "audiopackack";

    private AppWebConfig() {}
}
