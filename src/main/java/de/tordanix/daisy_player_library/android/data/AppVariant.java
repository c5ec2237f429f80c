/*
 * Lists the app variants the player code can run as. Each constant pairs an application id with a
 * notification icon drawable and a flag for the table-of-contents search field. The constructor
 * derives a per-variant notification channel id from the app id, so channel ids stay distinct as
 * long as app ids do. Callers read these values through getters.
 */
package de.tordanix.daisy_player_library.android.data;

import de.tordanix.daisy_player_library.android.R;

public enum AppVariant {
    DZB("de.tordanix.dzb_app", R.drawable.notification_icon_dzb, false),
    BBH("org.bbh_ev.android", R.drawable.notification_icon_bbh, false),
    BHB("de.berliner_hoerbuecherei.bhb_app", R.drawable.notification_icon_bhb, false),
    BLISTA("de.blista.leselust", R.drawable.notification_icon_blista, false),
    BONN("de.dkbblesen.android", R.drawable.notification_icon_bonn, false),
    NH("de.blindenbuecherei.nh_app", R.drawable.notification_icon_nh, false),
    NBH("de.blindenbuecherei.nbh_app", R.drawable.notification_icon_nbh, false),
    WBH("de.wbh_online.android", R.drawable.notification_icon_wbh, false),
    WIEN("at.hoerbuecherei.android", R.drawable.notification_icon_wien, false),
    DBSV("org.dbsv.inform.android", R.drawable.notification_icon_dbsv, false),
    /**
     * TONPOST is the only constant that passes true for the search-field flag; every other variant
     * passes false.
     */
    TONPOST("de.bistum_trier.tonpost.android", R.drawable.notification_icon_tonpost, true);

    /**
     * The package-style id that is the prefix of notificationChannelId.
     */
    private final String appId;
    private final String notificationChannelId;
    private final int notificationIconResId;
    private boolean showSearchFieldInTableOfContents;

    AppVariant(String appId, int notificationIconResId, boolean showSearchFieldInTableOfContents) {
        this.appId = appId;
        // Channel id is the app id plus ".player", so "de.tordanix.dzb_app" gives
        // "de.tordanix.dzb_app.player"; each variant gets its own channel.
        this.notificationChannelId = String.format("%1$s.player", appId);
        this.notificationIconResId = notificationIconResId;
        this.showSearchFieldInTableOfContents = showSearchFieldInTableOfContents;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getNotificationChannelId() {
        return notificationChannelId;
    }

    /**
     * Returns an R.drawable resource id, so it must be resolved through Android resources rather
     * than used as a plain number.
     */
    public int getNotificationIconResId() {
        return notificationIconResId;
    }

    /**
     * Flag to signal if the table of contents shows a search field.
     *
     * @return true if enabled
     */
    public boolean getShowSearchFieldInTableOfContents() {
        return this.showSearchFieldInTableOfContents;
    }
}
