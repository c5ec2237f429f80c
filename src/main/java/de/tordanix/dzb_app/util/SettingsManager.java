package de.tordanix.dzb_app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.actions.list_actions.OpenViewerAction;
import de.tordanix.dzb_app.data.Catalog;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;
import de.tordanix.dzb_app.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A central store for app settings.
 */
public class SettingsManager {
    private static final String KEY_ASKED_FOR_NOTIFICATION_PERMISSION = "askedForNotificationPermission";
    private static final String KEY_DEPRECATION_DIALOG_TIMESTAMP = "deprecationDialogTimestamp";
    private static final String KEY_SELECTED_TAB_MAIN_ACTIVITY = "selectedTabMainActivity";
    private static final String KEY_SELECTED_CATALOG = "selectedCatalog";
    private static final String KEY_SELECTED_ORDER_PROFILE = "selectedOrderProfile";
    private static final String KEY_ORDER_PROFILE_LIST = "orderProfileList";
    private static final String KEY_DOWNLOAD_ORDERS = "downloadOrders";
    private static final String KEY_CURRENTLY_PLAYED_OR_READ_WORK = "currentlyPlayedOrReadWork";
    private static final String KEY_FIRST_START = "firstStart";
    private static final String KEY_WHATS_NEW_DIALOG_VERSION = "whatsNewDialogVersion";
    private static final String KEY_SHOW_MINI_PLAYER = "showMiniPlayer";
    private static final String KEY_SHOW_COVER = "showCover";
    private static final String KEY_TALKBACK_ANNOUNCES_WORK_INDEX = "talkbackAnnouncesWorkIndex";
    private static final String KEY_SHOW_ACTION_BUTTON = "showActionButton";
    private static final String KEY_LOGIN_CREDENTIALS = "loginCredentials";

    public static final boolean DEFAULT_FIRST_START = true;
    public static final boolean DEFAULT_ASKED_FOR_NOTIFICATION_PERMISSION = false;
    public static final boolean DEFAULT_SHOW_MINI_PLAYER = true;
    public static final boolean DEFAULT_TALKBACK_ANNOUNCES_WORK_INDEX = false;
    public static final boolean DEFAULT_SHOW_ACTION_BUTTON = true;
    public static final int DEFAULT_WHATS_NEW_DIALOG_VERSION = 0;
    public static final MainActivity.Tab DEFAULT_SELECTED_TAB_MAIN_ACTIVITY = MainActivity.Tab.START;

    private Context context;
    private SharedPreferences settings;

    /**
     * Creates a new settings manager.
     *
     * @return A new SettingsManager instance.
     */
    public static SettingsManager getInstance() {
        return new SettingsManager();
    }

    /**
     * Every call to getInstance builds a new manager, so this legacy check runs each time. It only
     * does work while the old "generalSettings" key still exists.
     */
    private SettingsManager() {
        context = ApplicationInstance.getContext();
        settings = context.getSharedPreferences("LeselustSettings", Context.MODE_PRIVATE);

        // migrate old settings to new version
        if (settings.contains("generalSettings")) {
            try {
                JSONObject generalSettings = new JSONObject(settings.getString("generalSettings", ""));
                if (!generalSettings.isNull("loginPasswordSettings")) {
                    try {
                        JSONObject passwordSettings = generalSettings.getJSONObject("loginPasswordSettings");

                        // The old format had no user id, so "0" is stored in its place. If writing
                        // fails, setLoginPasswordSettings falls back to resetLoginCredentials,
                        // which also clears order profiles, download orders and the login session.
                        setLoginPasswordSettings(
                                passwordSettings.getString("emailAddress"),
                                passwordSettings.getString("password"),
                                "0");
                    } catch (JSONException ex) {
                        Timber.e("Could not parse old password: %1$s", ex.getMessage());
                    }
                }
                if (!generalSettings.isNull("loginUserDataSettings")) {
                    try {
                        JSONObject userDataSettings = generalSettings.getJSONObject("loginUserDataSettings");

                        // Password and user data share KEY_LOGIN_CREDENTIALS. If both legacy
                        // blocks are present, this write replaces the password entry written just
                        // above.
                        setLoginUserDataSettings(
                                userDataSettings.getString("firstName"),
                                userDataSettings.getString("lastName"),
                                userDataSettings.getInt("nutzerNr"),
                                userDataSettings.getLong("birthday"));
                    } catch (JSONException ex) {
                        Timber.e("Could not parse old user data: %1$s", ex.getMessage());
                    }
                }
            } catch (JSONException ex) {
                Timber.e("Could not parse legacy general settings: %1$s", ex.getMessage());
            }
            // apply() writes asynchronously. The in-memory preferences drop the key at once, so a
            // second manager built right after will not migrate again.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("generalSettings");
            editor.apply();
        }
    }

    /**
     * @return The value of the KEY_FIRST_START property.
     */
    public boolean getFirstStart() {
        return settings.getBoolean(KEY_FIRST_START, DEFAULT_FIRST_START);
    }

    /**
     * Sets KEY_FIRST_START property.
     *
     * @param firstStart The new value of KEY_FIRST_START.
     */
    public void setFirstStart(boolean firstStart) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_FIRST_START, firstStart);
        editor.apply();
    }

    /**
     * @return The value of the KEY_WHATS_NEW_DIALOG_VERSION property.
     */
    public int getWhatsNewDialogVersion() {
        return settings.getInt(KEY_WHATS_NEW_DIALOG_VERSION, SettingsManager.DEFAULT_WHATS_NEW_DIALOG_VERSION);
    }

    /**
     * Sets KEY_WHATS_NEW_DIALOG_VERSION property.
     *
     * @param whatsNewDialogVersion The new value of KEY_WHATS_NEW_DIALOG_VERSION.
     */
    public void setWhatsNewDialogVersion(int whatsNewDialogVersion) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_WHATS_NEW_DIALOG_VERSION, whatsNewDialogVersion);
        editor.apply();
    }

    /**
     * @return The value of the KEY_ASKED_FOR_NOTIFICATION_PERMISSION property.
     */
    public boolean getAskedForNotificationPermission() {
        return settings.getBoolean(KEY_ASKED_FOR_NOTIFICATION_PERMISSION,
                DEFAULT_ASKED_FOR_NOTIFICATION_PERMISSION);
    }

    /**
     * Sets KEY_ASKED_FOR_NOTIFICATION_PERMISSION property.
     *
     * @param askedForNotificationPermission The new value of KEY_ASKED_FOR_NOTIFICATION_PERMISSION.
     */
    public void setAskedForNotificationPermission(boolean askedForNotificationPermission) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_ASKED_FOR_NOTIFICATION_PERMISSION, askedForNotificationPermission);
        editor.apply();
    }

    /**
     * @return The value of the KEY_DEPRECATION_DIALOG_TIMESTAMP property.
     */
    public long getDeprecationDialogTimestamp() {
        return settings.getLong(KEY_DEPRECATION_DIALOG_TIMESTAMP, 0);
    }

    /**
     * Updates the KEY_DEPRECATION_DIALOG_TIMESTAMP property.
     */
    public void updateDeprecationDialogTimestamp() {
        SharedPreferences.Editor editor = settings.edit();
        // The wall-clock time of the call is stored in milliseconds. The getter returns 0 until
        // this has been called once.
        editor.putLong(KEY_DEPRECATION_DIALOG_TIMESTAMP, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * @return The selected MainActivity tab as saved in settings or the default tab if not set
     */
    public MainActivity.Tab getSelectedTabForMainActivity() {
        Gson gson = new Gson();
        MainActivity.Tab tab = null;
        try {
            // Gson returns null for the empty default, so an unset key falls back to the default
            // tab below.
            tab = gson.fromJson(settings.getString(KEY_SELECTED_TAB_MAIN_ACTIVITY, ""), MainActivity.Tab.class);
        } catch (ClassCastException ignored) {
        }
        if (tab == null) {
            tab = DEFAULT_SELECTED_TAB_MAIN_ACTIVITY;
        }
        return tab;
    }

    /**
     * Writes selected MainActivity tab to settings.
     *
     * @param tab The selected tab.
     */
    public void setSelectedTabForMainActivity(MainActivity.Tab tab) {
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString(KEY_SELECTED_TAB_MAIN_ACTIVITY, gson.toJson(tab));
        editor.apply();
    }

    /**
     * @return Default catalog as set in settings.
     */
    public Catalog getSelectedCatalog() {
        Gson gson = new Gson();
        // An unset key reads as "", which Gson turns into null, so the first entry of
        // Catalog.getCatalogList() is used. That list must not be empty.
        Catalog catalog = gson.fromJson(settings.getString(KEY_SELECTED_CATALOG, ""),
                Catalog.class);
        if (catalog != null) {
            return catalog;
        }
        return Catalog.getCatalogList().get(0);
    }

    /**
     * Writes selected default catalog to settings.
     *
     * @param defaultCatalog The default catalog to set.
     */
    public void setSelectedCatalog(Catalog defaultCatalog) {
        // Passing null removes the stored catalog, so the getter falls back to the first catalog
        // again.
        if (defaultCatalog != null) {
            SharedPreferences.Editor editor = settings.edit();
            Gson gson = new Gson();
            editor.putString(KEY_SELECTED_CATALOG, gson.toJson(defaultCatalog));
            editor.apply();
        } else {
            clearSelectedCatalog();
        }
    }

    /**
     * Clears selected catalog from settings.
     */
    public void clearSelectedCatalog() {
        if (settings.contains(KEY_SELECTED_CATALOG)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_SELECTED_CATALOG);
            editor.apply();
        }
    }

    /**
     * @return Default order profile as set in settings.
     */
    public OrderProfile getSelectedOrderProfile() {
        Gson gson = new Gson();
        OrderProfile orderProfile = gson.fromJson(settings.getString(KEY_SELECTED_ORDER_PROFILE, ""),
                OrderProfile.class);

        if (orderProfile != null) {
            return orderProfile;
        }

        // When no profile was explicitly chosen, the fallback is taken from the AUDIO_BOOK
        // profiles. The first download profile wins, otherwise the first profile is used. This
        // choice is not written back to settings.
        LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap = getOrderProfileMap();
        if (orderProfileMap != null) {
            ArrayList<OrderProfile> profiles = orderProfileMap.get(MediaType.AUDIO_BOOK);
            if (!profiles.isEmpty()) {
                OrderProfile bestMatch = null;
                for (OrderProfile orderProf : profiles) {
                    if (orderProf.isDownload()) {
                        bestMatch = orderProf;
                        break;
                    }
                }

                if (bestMatch != null) {
                    return bestMatch;
                }

                return profiles.get(0);
            }
        }

        // The result is null when neither a saved profile nor a stored profile map is available.
        return orderProfile;
    }

    /**
     * Writes selected default order profile to settings.
     *
     * @param orderProfile The default order profile to set.
     */
    public void setSelectedOrderProfile(OrderProfile orderProfile) {
        // Passing null removes the stored profile, so the getter's audio book fallback applies
        // again.
        if (orderProfile != null) {
            SharedPreferences.Editor editor = settings.edit();
            Gson gson = new Gson();
            editor.putString(KEY_SELECTED_ORDER_PROFILE, gson.toJson(orderProfile));
            editor.apply();
        } else {
            clearSelectedOrderProfile();
        }
    }

    /**
     * Clears selected order profile from settings.
     */
    public void clearSelectedOrderProfile() {
        if (settings.contains(KEY_SELECTED_ORDER_PROFILE)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_SELECTED_ORDER_PROFILE);
            editor.apply();
        }
    }

    /**
     * @return The value of the KEY_SHOW_MINI_PLAYER property.
     */
    public boolean getShowMiniPlayer() {
        return settings.getBoolean(KEY_SHOW_MINI_PLAYER, DEFAULT_SHOW_MINI_PLAYER);
    }

    public void setShowMiniPlayer(boolean checked) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SHOW_MINI_PLAYER, checked);
        editor.apply();
    }

    /**
     * @return The last played or read work as set in settings or null if not set.
     */
    public OpenViewerAction getCurrentlyPlayedOrReadWork() {
        Gson gson = new Gson();
        OpenViewerAction lastPlayedOrReadWork = gson.fromJson(settings.getString(KEY_CURRENTLY_PLAYED_OR_READ_WORK, ""),
                OpenViewerAction.class);

        // for the DAISY player, take the last book from the player's own settings
        if (lastPlayedOrReadWork == null || lastPlayedOrReadWork.getViewerActivity() == OpenViewerAction.ViewerActivity.DAISY_PLAYER) {
            if (DTPlayerSettings.getInstance().hasLastBook()) {
                String title = null;
                // The saved title is reused only when the saved local URL equals the player's last
                // local URL. Otherwise the rebuilt action gets a null title.
                if (lastPlayedOrReadWork != null &&
                        lastPlayedOrReadWork.getLocalURL().equals(DTPlayerSettings.getInstance().getLastLocalURL())) {
                    title = lastPlayedOrReadWork.getTitle();
                }
                lastPlayedOrReadWork = OpenViewerAction
                        .daisyPlayer(DTPlayerSettings.getInstance().getLastLocalURL(),
                                DTPlayerSettings.getInstance().getLastRemoteURL(), title);
            } else {
                lastPlayedOrReadWork = null;
            }
        }

        // check if the local folder of the last played or read work exists
        if (lastPlayedOrReadWork != null) {
            if (!lastPlayedOrReadWork.getFolderFromLocalURL().exists()) {
                lastPlayedOrReadWork = null;
            }
        }

        return lastPlayedOrReadWork;
    }

    /**
     * Writes the last played or read work to settings.
     *
     * @param lastPlayedOrReadWork The last played or read work.
     */
    public void setCurrentlyPlayedOrReadWork(OpenViewerAction lastPlayedOrReadWork) {
        // The entry is saved before the player is updated. For DAISY works the player's last book
        // is updated, so the getter's rebuild agrees with it. Any other viewer stops DAISY
        // playback.
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString(KEY_CURRENTLY_PLAYED_OR_READ_WORK, gson.toJson(lastPlayedOrReadWork));
        editor.apply();

        if (lastPlayedOrReadWork.getViewerActivity() == OpenViewerAction.ViewerActivity.DAISY_PLAYER) {
            DTPlayerSettings.getInstance().setLastPlayedBook(
                    lastPlayedOrReadWork.getLocalURL(), lastPlayedOrReadWork.getStreamURL());
        } else {
            DTPlayer.killPlayback(context);
        }
    }

    /**
     * Clears last played or read work from settings.
     */
    public void clearCurrentlyPlayedOrReadWork() {
        SharedPreferences.Editor editor = settings.edit();
        // The editor is obtained before the check but only applied when the key exists. Without
        // the key, nothing is written.
        if (settings.contains(KEY_CURRENTLY_PLAYED_OR_READ_WORK)) {
            editor.remove(KEY_CURRENTLY_PLAYED_OR_READ_WORK);
            editor.apply();
        }
    }

    /**
     * @return Whether a cover source is available; currently always false.
     */
    public boolean hasCoverSource() {
        return !TextUtils.isEmpty("");
    }

    /**
     * @return The value of the KEY_SHOW_COVER property.
     */
    public boolean getShowCover() {
        // The stored preference is ignored while no cover source is available. Cover display stays
        // off regardless of what the user set.
        if (!hasCoverSource()) {
            return false;
        }
        return settings.getBoolean(KEY_SHOW_COVER, true);
    }

    /**
     * Sets the KEY_SHOW_COVER property.
     *
     * @param value The new value of the KEY_SHOW_COVER.
     */
    public void setShowCover(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SHOW_COVER, value);
        editor.apply();
    }

    /**
     * @return The value of the KEY_TALKBACK_ANNOUNCES_WORK_INDEX property.
     */
    public boolean getTalkbackAnnouncesWorkIndex() {
        return settings.getBoolean(KEY_TALKBACK_ANNOUNCES_WORK_INDEX, DEFAULT_TALKBACK_ANNOUNCES_WORK_INDEX);
    }

    /**
     * Sets the KEY_TALKBACK_ANNOUNCES_WORK_INDEX property.
     *
     * @param value The new value of the KEY_TALKBACK_ANNOUNCES_WORK_INDEX.
     */
    public void setTalkbackAnnouncesWorkIndex(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_TALKBACK_ANNOUNCES_WORK_INDEX, value);
        editor.apply();
    }

    /**
     * @return The value of the KEY_SHOW_ACTION_BUTTON property.
     */
    public boolean getShowActionButton() {
        return settings.getBoolean(KEY_SHOW_ACTION_BUTTON, DEFAULT_SHOW_ACTION_BUTTON);
    }

    /**
     * Sets the KEY_SHOW_ACTION_BUTTON property.
     *
     * @param value The new value of the KEY_SHOW_ACTION_BUTTON.
     */
    public void setShowActionButton(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SHOW_ACTION_BUTTON, value);
        editor.apply();
    }

    /**
     * @return The map of order profiles as set in settings or null if not set.
     */
    public LinkedHashMap<MediaType, ArrayList<OrderProfile>> getOrderProfileMap() {
        LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap;
        try {
            // A missing key yields "", which JSONArray rejects, so "not set" and "unparsable" both
            // return null.
            orderProfileMap = OrderProfile.fromJsonArray(new JSONArray(settings.getString(KEY_ORDER_PROFILE_LIST, "")));
        } catch (JSONException e) {
            orderProfileMap = null;
        }
        return orderProfileMap;
    }

    /**
     * Writes the order profile map to settings.
     *
     * @param orderProfileMap The order profile map to set.
     */
    public void setOrderProfileMap(LinkedHashMap<MediaType, ArrayList<OrderProfile>> orderProfileMap) {
        try {
            // A null array or a JSON error removes any previously stored map instead of keeping
            // the old one.
            JSONArray jsonArray = OrderProfile.toJsonArray(orderProfileMap);
            if (jsonArray != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_ORDER_PROFILE_LIST, jsonArray.toString());
                editor.apply();
                return;
            }
        } catch (JSONException ignored) {
        }
        clearOrderProfileMap();
    }

    /**
     * Clears order profile map from settings.
     */
    public void clearOrderProfileMap() {
        if (settings.contains(KEY_ORDER_PROFILE_LIST)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_ORDER_PROFILE_LIST);
            editor.apply();
        }
    }

    /**
     * Gets a list of download orders.
     */
    public ArrayList<DownloadOrder> getDownloadOrderList() {
        ArrayList<DownloadOrder> downloadOrderList = new ArrayList<>();
        try {
            // A missing key makes JSONArray throw on "", so the method returns an empty list
            // rather than null.
            JSONArray jsonArray = new JSONArray(settings.getString(KEY_DOWNLOAD_ORDERS, ""));
            for (int i = 0; i < jsonArray.length(); i++) {
                downloadOrderList.add(DownloadOrder.create(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException ignored) {
            // if one of the values cannot be parsed, delete all of it
            downloadOrderList.clear();
        }

        return downloadOrderList;
    }

    /**
     * Sets the download order list.
     *
     * @param downloadOrderList the list to replace the current list with
     */
    public void setDownloadOrderList(List<DownloadOrder> downloadOrderList) {
        JSONArray jsonArray = new JSONArray();
        try {
            // If any order fails to serialize, the stored list is deleted. A partial array is
            // never written and the previous list is not kept.
            for (DownloadOrder o : downloadOrderList) {
                jsonArray.put(o.toJson());
            }
        } catch (JSONException e) {
            clearDownloadOrderList();
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_DOWNLOAD_ORDERS, jsonArray.toString());
        editor.apply();
    }

    /**
     * Clears download order list from settings.
     */
    public void clearDownloadOrderList() {
        SharedPreferences.Editor editor = settings.edit();

        // Clearing only touches storage when the key is present, so repeated calls are harmless.
        if (settings.contains(KEY_DOWNLOAD_ORDERS)) {
            editor.remove(KEY_DOWNLOAD_ORDERS);
            editor.apply();
        }
    }

    /**
     * @return The login password settings as set in the settings or null if not set.
     */
    public LoginPasswordSettings getLoginPasswordSettings() {
        // A stored entry is read as password credentials only when the build uses PASSWORD login.
        // On a parse error, control falls through to the shared break and the method returns null.
        // Under USER_DATA, null is returned even if credentials are stored.
        switch (BuildConfig.LOGIN_METHOD) {
            case PASSWORD:
                try {
                    return new LoginPasswordSettings(new JSONObject(settings.getString(KEY_LOGIN_CREDENTIALS, "")));
                } catch (JSONException e) {
                    // Simply return null
                }
            case USER_DATA:
            default:
                // Simply return null
                break;
        }
        return null;
    }

    /**
     * Sets the login password settings.
     *
     * @param emailAddress:   Email address of the user.
     * @param hashedPassword: Hashed password of the user.
     * @param userId:         User id of the user.
     */
    public void setLoginPasswordSettings(String emailAddress, String hashedPassword, String userId) {
        LoginPasswordSettings loginPasswordSettings = new LoginPasswordSettings(emailAddress, hashedPassword, userId);
        try {
            JSONObject jsonObject = loginPasswordSettings.toJson();
            if (jsonObject != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_LOGIN_CREDENTIALS, jsonObject.toString());
                editor.apply();
                return;
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        resetLoginCredentials();
    }

    /**
     * @return The login user data settings as set in the settings or null if not set.
     */
    public LoginUserDataSettings getLoginUserDataSettings() {
        // This mirrors getLoginPasswordSettings. The same stored key is read as user data only for
        // USER_DATA builds, and a parse error falls through to default and returns null.
        switch (BuildConfig.LOGIN_METHOD) {
            case PASSWORD:
                // Simply return null
                break;
            case USER_DATA:
                try {
                    return new LoginUserDataSettings(new JSONObject(settings.getString(KEY_LOGIN_CREDENTIALS, "")));
                } catch (JSONException e) {
                    // Simply return null
                }
            default:
                break;
        }
        return null;
    }

    /**
     * Sets the login user data settings.
     *
     * @param firstName: User's first name.
     * @param lastName:  User's last name.
     * @param nutzerNr:  User's user number.
     * @param birthday:  User's birthday.
     */
    public void setLoginUserDataSettings(String firstName, String lastName, int nutzerNr, long birthday) {
        LoginUserDataSettings loginUserDataSettings = new LoginUserDataSettings(firstName, lastName, nutzerNr, birthday);
        try {
            JSONObject jsonObject = loginUserDataSettings.toJson();
            if (jsonObject != null) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_LOGIN_CREDENTIALS, jsonObject.toString());
                editor.apply();
                return;
            }
        } catch (JSONException e) {
            // Do nothing here
        }
        resetLoginCredentials();
    }

    /**
     * Checks whether login credentials are set in the settings.
     */
    public boolean hasLoginCredentials() {
        // This only checks that the key exists. The stored entry may still fail to parse, or may
        // not match the current login method, so the getters can still return null.
        return settings.contains(KEY_LOGIN_CREDENTIALS);
    }

    /**
     * Clears login credentials from settings.
     */
    public void resetLoginCredentials() {
        if (settings.contains(KEY_LOGIN_CREDENTIALS)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_LOGIN_CREDENTIALS);
            editor.apply();
        }
        clearSelectedOrderProfile();
        clearOrderProfileMap();
        clearDownloadOrderList();

        // This cast assumes ApplicationInstance.getContext() returns the ApplicationInstance
        // object itself.
        ApplicationInstance application = (ApplicationInstance) ApplicationInstance.getContext();
        application.resetLoginSession();
    }

    public enum LoginMethod {
        PASSWORD,
        USER_DATA,
    }

    /**
     * This is an inner class, so instances can only be created through a SettingsManager instance.
     */
    public class LoginPasswordSettings {
        private String emailAddress;
        private String hashedPassword;
        private String userId;

        public LoginPasswordSettings(JSONObject jsonObject) throws JSONException {
            this.emailAddress = jsonObject.getString("emailAddress");
            this.hashedPassword = jsonObject.getString("hashedPassword");
            // The user id is stored under "nutzerNr" as a string. LoginUserDataSettings writes an
            // int under the same name, so an entry must be read back with the class that matches
            // the login method.
            this.userId = jsonObject.getString("nutzerNr");
        }

        public LoginPasswordSettings(String emailAddress, String hashedPassword, String userId) {
            this.emailAddress = emailAddress;
            this.hashedPassword = hashedPassword;
            this.userId = userId;
        }

        public String getEmailAddress() {
            return this.emailAddress;
        }

        public String getHashedPassword() {
            return this.hashedPassword;
        }

        public String getUserId() {
            return this.userId;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("emailAddress", this.emailAddress);
            jsonObject.put("hashedPassword", this.hashedPassword);
            jsonObject.put("nutzerNr", this.userId);
            return jsonObject;
        }
    }

    /**
     * This inner class stores the user number as an int and the birthday as a long. The getter
     * does not say what unit the birthday value uses.
     */
    public class LoginUserDataSettings {
        private String firstName;
        private String lastName;
        private int nutzerNr;
        private long birthday;

        public LoginUserDataSettings(JSONObject jsonObject) throws JSONException {
            this.firstName = jsonObject.getString("firstName");
            this.lastName = jsonObject.getString("lastName");
            this.nutzerNr = jsonObject.getInt("nutzerNr");
            this.birthday = jsonObject.getLong("birthday");
        }

        public LoginUserDataSettings(String firstName, String lastName, int nutzerNr, long birthday) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.nutzerNr = nutzerNr;
            this.birthday = birthday;
        }

        public String getFirstName() {
            return this.firstName;
        }

        public String getLastName() {
            return this.lastName;
        }

        public int getNutzerNr() {
            return this.nutzerNr;
        }

        public long getBirthday() {
            return this.birthday;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firstName", this.firstName);
            jsonObject.put("lastName", this.lastName);
            jsonObject.put("nutzerNr", this.nutzerNr);
            jsonObject.put("birthday", this.birthday);
            return jsonObject;
        }
    }
}
