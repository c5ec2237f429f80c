package de.tordanix.dzb_app;

import de.tordanix.daisy_player_library.android.data.AppVariant;
import de.tordanix.dzb_app.util.SettingsManager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.blista.leselust";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "blista";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "2.1";
    public static final Boolean WELCOME_DIALOG_ON_FIRST_START = false;
    public static final Integer WHATS_NEW_DIALOG_VERSION = 2;
    public static final AppVariant APP_VARIANT = AppVariant.BLISTA;
    // the catalogue server; the system property points it elsewhere (the stand-in of stubs/)
    public static final String SERVER_URL = System.getProperty("dzb.serverUrl", "https://api.library.example/prod/catalog");
    public static final SettingsManager.LoginMethod LOGIN_METHOD = SettingsManager.LoginMethod.PASSWORD;
    public static final boolean MITM_PROXY_ENABLED = false;
    public static final String MITM_PROXY_HOST = "192.168.2.10";
    public static final int MITM_PROXY_PORT = 7777;
    public static final String DISCLOSURE_LINK = "https://catalog.library.example/imprint";
    public static final String AGREEMENT_LINK = "https://www.library.example/files/terms-of-use.pdf";
    public static final String PRIVACY_LINK = "https://catalog.library.example/privacy/";
    public static final String ACCESSIBILITY_LINK = "";
    public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=de.blista.leselust&pli=1";
    public static final String SUPPORT_PHONE = "+00 0000 0000";
    public static final String SUPPORT_EMAIL = "info@library.example";
    public static final String SUPPORT_PAGE_LINK = "";
    public static final String SIGN_UP_WEBSITE = "https://catalog.library.example/signup/";
    public static final String SIGN_UP_EMAIL = "";
    public static final String DELETE_ACCOUNT_WEBSITE = "https://catalog.library.example/faq/delete-account/";
    public static final String COVER_LIBRARY_IDENTIFIER = "";
    public static final String SETTINGS_FILE_NAME = "LeselustSettings";
}
