package com.jaltavik.english11000;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final String DISTRIBUTION_CHANNEL = "direct";
    public static final boolean IS_PLAY = false;
    public static final boolean IS_MYKET = false;
    public static final boolean IS_BAZAAR = false;
    public static final boolean IS_MORY_FREE500_QA = false;
    public static final boolean IS_PRIVATE_PAID_VOICE_QA = false;
    public static final boolean CHALLENGE_DEVELOPER_PREVIEW = false;
    public static final String MYKET_RSA_PUBLIC_KEY = "";
    public static final String BAZAAR_RSA_PUBLIC_KEY = "";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jaltavik.english11000";
    public static final int VERSION_CODE = 382;
    public static final String VERSION_NAME = "12.0.43";
}
