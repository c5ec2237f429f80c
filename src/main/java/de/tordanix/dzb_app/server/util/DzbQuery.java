/*
 * Builds the relative request paths the app sends to the library server, with one static method
 * per endpoint. Each path is an endpoint name, then slash-separated segments, then a trailing
 * slash, formatted with Locale.ROOT so numbers use ASCII digits and a dot. Free text such as
 * emails, names, hashes and bookmark fields is passed through URLEncoder with UTF-8, which turns a
 * slash into %2F so the text stays in one segment. IDs come from MediaType, OrderProfile and
 * Series objects. requiresAuthentication sorts a finished path by its endpoint prefix, so it must
 * list the prefix of every builder whose request needs a login. The class keeps no state.
 */
package de.tordanix.dzb_app.server.util;

import android.os.Build;
import android.text.TextUtils;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.work.Series;
import de.tordanix.dzb_app.util.Helpers;
import de.tordanix.dzb_app.util.SettingsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DzbQuery {

    /**
     * Page size sent with every paged query. For example, queryCatalog for page 2 ends with
     * "/50/2/".
     */
    public static final int NUMBER_OF_ENTRIES_PER_PAGE = 50;

    /**
     * Sent only by serverStatus and the two explicit login paths.
     */
    public static final String BLIBU_VERSION = "v18";

    /**
     * Not every path includes it: the catalog, series, genre, order-profile list, order,
     * cancel-order and priority paths leave it out.
     */
    public static final String CLIENT_ID = "android";


    // Server Status

    public static String serverStatus() {
        // Produces "info_online/android/v18/".
        return String.format(Locale.ROOT, "info_online/%1$s/%2$s/", CLIENT_ID, BLIBU_VERSION);
    }


    // Login

    public static String login() throws ServerCommunicationException {
        // Chooses the stored credentials that match BuildConfig.LOGIN_METHOD and hands them to the
        // matching overload. If the settings object is null, or the method has no case here,
        // control breaks out of the switch and ends in RC_NO_LOGIN_CREDENTIALS.
        SettingsManager settingsManager = SettingsManager.getInstance();

        switch (BuildConfig.LOGIN_METHOD) {
            case PASSWORD: {
                SettingsManager.LoginPasswordSettings loginSettings = settingsManager.getLoginPasswordSettings();

                if (loginSettings != null) {
                    return login(loginSettings.getEmailAddress(), loginSettings.getHashedPassword());
                }

                break;
            }

            case USER_DATA: {
                SettingsManager.LoginUserDataSettings loginSettings = settingsManager.getLoginUserDataSettings();

                if (loginSettings != null) {
                    return login(loginSettings.getNutzerNr(), loginSettings.getFirstName(), loginSettings.getLastName(), loginSettings.getBirthday());
                }

                break;
            }
        }

        throw new ServerCommunicationException(ServerUtilities.RC_NO_LOGIN_CREDENTIALS);
    }

    public static String login(String emailAddress, String hashedPassword) throws ServerCommunicationException {
        try {
            // URLEncoder turns spaces into "+" and "/" into "%2F". Java always supports UTF-8, so
            // the catch only maps the checked exception to RC_SERVER_REQUEST_ERROR.
            return String.format(Locale.ROOT, "login/%1$s/%2$s/%3$s/%4$s/", CLIENT_ID, BLIBU_VERSION, URLEncoder.encode(emailAddress, "UTF-8"), URLEncoder.encode(hashedPassword, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
        }
    }

    public static String login(int nutzerNr, String firstName, String lastName, long birthday) throws ServerCommunicationException {
        // Formats the birthday millis as two-digit day, two-digit month and four-digit year,
        // separated by dots, in the JVM's default time zone, which decides the day for times near
        // midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);

        try {
            return String.format(Locale.ROOT, "login/%1$s/%2$s/%3$d/%4$s/%5$s/%6$s/", CLIENT_ID, BLIBU_VERSION,
                    nutzerNr, URLEncoder.encode(firstName, "UTF-8"), URLEncoder.encode(lastName, "UTF-8"),
                    dateFormat.format(new Date(birthday)));

        } catch (UnsupportedEncodingException e) {
            throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
        }
    }


    // Order Profiles

    public static String orderProfileList() {
        return String.format(Locale.ROOT, "getProfiles/%1$s/", CLIENT_ID);
    }


    // Change stored Password on Server

    public static String changePassword(String oldHashedPassword, String newHashedPassword) throws ServerCommunicationException {
        try {
            return String.format(Locale.ROOT, "changePassword/%1$s/%2$s/%3$s/", CLIENT_ID,
                    URLEncoder.encode(oldHashedPassword, "UTF-8"),
                    URLEncoder.encode(newHashedPassword, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
        }
    }


    // Reset Password on Server

    public static String resetPassword(String emailAddress) throws ServerCommunicationException {
        try {
            return String.format(Locale.ROOT, "resetPassword/%1$s/%2$s/", CLIENT_ID, URLEncoder.encode(emailAddress, "UTF-8"));

        } catch (UnsupportedEncodingException e) {
            throw new ServerCommunicationException(ServerUtilities.RC_SERVER_REQUEST_ERROR);
        }
    }


    // Catalog

    public static String queryCatalog(MediaType mediaType, SortMethod sortMethod, int page) {
        // For example, page 2 gives "werkSuche/<media id>/<sort command>/50/2/".
        return String.format(Locale.ROOT, "werkSuche/%1$d/%2$s/%3$d/%4$d/", mediaType.getId(), sortMethod.getCommand(),
                NUMBER_OF_ENTRIES_PER_PAGE, page);
    }


    // Series

    public static String querySeries(MediaType mediaType, Series series, int page) {
        // The series ID comes last, after page size and page, while the order paths put their
        // profile ID before the sort command.
        return String.format(Locale.ROOT, "familienSuche/%1$d/%2$d/%3$d/%4$d/", mediaType.getId(),
                NUMBER_OF_ENTRIES_PER_PAGE, page, series.getId());
    }


    // Subject Search

    public static String genreList(MediaType mediaType, int hierarchyStage) {
        return String.format(Locale.ROOT, "systematikBelegt/%1$d/%2$d/", mediaType.getId(), hierarchyStage);
    }

    /**
     * Uses a different endpoint name from the overload above and adds the date, formatted by
     * Helpers.formatDate, as a third segment.
     */
    public static String genreList(MediaType mediaType, int hierarchyStage, Date showNewBooksSinceDate) {
        return String.format(Locale.ROOT, "systematikAnzWerkeSeit/%1$d/%2$d/%3$s/", mediaType.getId(), hierarchyStage,
                Helpers.formatDate(showNewBooksSinceDate));
    }


    // Audio Sample

    public static String audioSample(MediaType mediaType, int workId) {
        return String.format(Locale.ROOT, "getDaisyProbe/%1$s/%2$d/%3$d/", CLIENT_ID, mediaType.getId(), workId);
    }


    // Order Profiles

    public static String queryOrderProfile(OrderProfile orderProfile, SortMethod sortMethod, int page) {
        return String.format(Locale.ROOT, "getListOnline/%1$d/%2$d/%3$s/%4$d/%5$d/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), sortMethod.getCommand(), NUMBER_OF_ENTRIES_PER_PAGE, page);
    }

    public static String queryOrderProfileForLentEntries(OrderProfile orderProfile, SortMethod sortMethod, int page) {
        return String.format(Locale.ROOT, "getAusleihenOnline/%1$d/%2$d/%3$s/%4$d/%5$d/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), sortMethod.getCommand(), NUMBER_OF_ENTRIES_PER_PAGE, page);
    }

    public static String queryArchive(OrderProfile orderProfile, SortMethod sortMethod, int page) {
        // Unlike the two queries above, this path leaves out the profile ID and uses only the
        // profile's media type.
        return String.format(Locale.ROOT, "getArchivOnline/%1$d/%2$s/%3$d/%4$d/", orderProfile.getMediaType().getId(),
                sortMethod.getCommand(), NUMBER_OF_ENTRIES_PER_PAGE, page);
    }

    public static String order(OrderProfile orderProfile, int workId) {
        // The last segment is always the literal "false", here and in orderSeries.
        return String.format(Locale.ROOT, "order/%1$d/%2$d/%3$d/false/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), workId);
    }

    public static String orderSeries(OrderProfile orderProfile, Series series) {
        return String.format(Locale.ROOT, "orderFamily/%1$d/%2$d/%3$d/false/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), series.getId());
    }


    // Orders

    public static String cancelOrder(OrderProfile orderProfile, int workId) {
        return String.format(Locale.ROOT, "removeOrder/%1$d/%2$d/%3$d/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), workId);
    }


    // Lending

    public static String lend(OrderProfile orderProfile, int workId) {
        return String.format(Locale.ROOT, "getAsyncResources/%1$s/%2$d/%3$d/%4$d/", CLIENT_ID,
                orderProfile.getMediaType().getId(), orderProfile.getId(), workId);
    }


    // Borrowed Books

    public static String cancelLend(OrderProfile orderProfile, int workId, int exemplarId) {
        return String.format(Locale.ROOT, "return/%1$s/%2$d/%3$d/%4$d/%5$d/", CLIENT_ID,
                orderProfile.getMediaType().getId(), orderProfile.getId(), workId, exemplarId);
    }


    // Priority
    public static String changePriority(OrderProfile orderProfile, int workId, boolean highPriority) {
        // %4$s prints the boolean as "true" or "false".
        return String.format(Locale.ROOT, "setPrio/%1$d/%2$d/%3$d/%4$s/", orderProfile.getMediaType().getId(),
                orderProfile.getId(), workId, highPriority);
    }


    // ZIP for download

    public static String getZipFileUrl(MediaType mediaType, int workId, int exemplarId) {
        return String.format(Locale.ROOT, "getZipURL/%1$s/%2$d/%3$d/%4$d/", CLIENT_ID, mediaType.getId(), workId, exemplarId);
    }


    // Bookmarks

    public static String getBookmarksAndReadingPosition(int mediaTypeId, int exemplarId) {
        return String.format(Locale.ROOT, "getBookmark/%1$s/%2$d/%3$d/", CLIENT_ID, mediaTypeId, exemplarId);
    }

    /**
     * Reads ncxref, uri, timeOffset and charOffset from lastmark. The org.json getters throw
     * JSONException when a key is missing or has the wrong type, and that exception reaches the
     * caller.
     */
    public static String updateReadingPosition(int mediaTypeId, int exemplarId, JSONObject lastmark) throws JSONException {
        String manufacturerAndModel = "unknown";

        try {
            // The model name is encoded so spaces or slashes in it cannot split the path, and if
            // encoding fails the segment stays "unknown".
            manufacturerAndModel = URLEncoder.encode(Build.MODEL, "UTF-8");

        } catch (UnsupportedEncodingException e) {}

        // The ncxref and uri values are URL-encoded. %6$.3f under Locale.ROOT always prints
        // a dot and three decimals, for example 12.5 becomes "12.500".
        return String.format(Locale.ROOT, "setLastmark/%1$s/%2$d/%3$d/%4$s/%5$s/%6$.3f/%7$d/%8$s/", CLIENT_ID,
                mediaTypeId, exemplarId, encodeSegment(lastmark.getString("ncxref")), encodeSegment(lastmark.getString("uri")),
                lastmark.getDouble("timeOffset"), lastmark.getInt("charOffset"), manufacturerAndModel);
    }

    public static String addBookmark(int mediaTypeId, int exemplarId, JSONObject bookmark) throws JSONException {
        String comment = "";

        try {
            // A missing "notiz" key is caught here and leaves the comment segment empty, but
            // missing position keys below still throw.
            comment = URLEncoder.encode(bookmark.getString("notiz"), "UTF-8");

        } catch (JSONException | UnsupportedEncodingException e) {}

        return String.format(Locale.ROOT, "setBookmark/%1$s/%2$d/%3$d/%4$s/%5$s/%6$.3f/%7$d/%8$s/", CLIENT_ID,
                mediaTypeId, exemplarId, encodeSegment(bookmark.getString("ncxref")), encodeSegment(bookmark.getString("uri")),
                bookmark.getDouble("timeOffset"), bookmark.getInt("charOffset"), comment);
    }

    public static String removeBookmark(int mediaTypeId, int exemplarId, JSONObject bookmark) throws JSONException {
        // Uses the same position segments as setBookmark but has no comment segment.
        return String.format(Locale.ROOT, "removeBookmark/%1$s/%2$d/%3$d/%4$s/%5$s/%6$.3f/%7$d/", CLIENT_ID,
                mediaTypeId, exemplarId, encodeSegment(bookmark.getString("ncxref")), encodeSegment(bookmark.getString("uri")),
                bookmark.getDouble("timeOffset"), bookmark.getInt("charOffset"));
    }

    /**
     * The bookmark builders use this to encode ncxref and uri into single path segments. On the
     * encoding exception it returns the value unencoded.
     */
    private static String encodeSegment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    /**
     * Returns false for null, empty strings and paths from serverStatus, login, resetPassword,
     * catalog, series, genre and audio-sample builders. Each prefix includes its slash, so
     * "order/" does not match "orderFamily/", which is why both are listed.
     */
    public static boolean requiresAuthentication(String dzbQuery) {
        return !TextUtils.isEmpty(dzbQuery)
                && (dzbQuery.startsWith("getProfiles/")
                || dzbQuery.startsWith("changePassword/")
                || dzbQuery.startsWith("getListOnline/")
                || dzbQuery.startsWith("getAusleihenOnline/")
                || dzbQuery.startsWith("getArchivOnline/")
                || dzbQuery.startsWith("order/")
                || dzbQuery.startsWith("orderFamily/")
                || dzbQuery.startsWith("removeOrder/")
                || dzbQuery.startsWith("getAsyncResources/")
                || dzbQuery.startsWith("return/")
                || dzbQuery.startsWith("setPrio/")
                || dzbQuery.startsWith("getZipURL/")
                || dzbQuery.startsWith("getBookmark/")
                || dzbQuery.startsWith("setLastmark/")
                || dzbQuery.startsWith("setBookmark/")
                || dzbQuery.startsWith("removeBookmark/"));
    }

}
