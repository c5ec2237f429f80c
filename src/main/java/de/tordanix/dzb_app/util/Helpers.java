package de.tordanix.dzb_app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import de.tordanix.daisy_player_library.core.util.DPLCoreHelper;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.MessageDialogAction;
import de.tordanix.dzb_app.data.SearchCategory;
import de.tordanix.dzb_app.data.SortMethod;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.server.loader.work_loader.catalog_query_requests.search_query_request_params.AdvancedCatalogQueryParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Static helpers of the app: dates, null-safe comparisons, JSON values, files, connectivity and
 * speech recognition.
 */
public class Helpers {

    /**
     * Date format used for display and for dates sent to the server, e.g. "01.02.2024".
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy";


    // Dates

    public static String formatDate(Date date) {
        // A new SimpleDateFormat on each call, because instances are not thread-safe.
        // Locale.GERMANY keeps the digits and separators fixed.
        return new SimpleDateFormat(DATE_FORMAT, Locale.GERMANY).format(date);
    }

    /**
     * Parses a date in the format of {@link #formatDate(Date)}; returns null if it cannot be parsed.
     */
    public static Date parseDate(String date) {
        try {
            // The parser is lenient, so "32.01.2024" rolls over to 01.02.2024. Text after a valid
            // date is ignored.
            return new SimpleDateFormat(DATE_FORMAT, Locale.GERMANY).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Midnight (local time) of the given day; month is zero-based, as in {@link Calendar}.
     */
    public static Date getMidnightAt(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's fields, milliseconds included. Without it, the result
        // would carry the current time of day.
        calendar.clear();
        // Calendar is lenient, so an overflowing day rolls into the next month, e.g. 31 April
        // becomes 1 May.
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        return calendar.getTime();
    }

    public static Date getMidnightAtFirstJanuaryNineteenHundred() {
        return getMidnightAt(1900, Calendar.JANUARY, 1);
    }

    public static Date getMidnightToday() {
        // Zero months back is today's midnight.
        return getMidnightMonthsBefore(0);
    }

    public static Date getMidnightOneMonthBefore() {
        return getMidnightMonthsBefore(1);
    }

    public static Date getMidnightSixMonthsBefore() {
        return getMidnightMonthsBefore(6);
    }

    public static Date getMidnightTwelveMonthsBefore() {
        return getMidnightMonthsBefore(12);
    }

    private static Date getMidnightMonthsBefore(int months) {
        Calendar today = Calendar.getInstance();
        // Calendar.add clamps the day to the shorter month. One month before 31 March gives the
        // last day of February.
        today.add(Calendar.MONTH, -months);
        return getMidnightAt(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }


    // Comparisons (two nulls are equal)

    public static boolean compareDates(Date date1, Date date2) {
        // Two nulls are equal; a single null is unequal.
        return date1 == null ? date2 == null : date1.equals(date2);
    }

    public static boolean compareInteger(Integer integer1, Integer integer2) {
        return integer1 == null ? integer2 == null : integer1.equals(integer2);
    }

    public static boolean compareOrderProfiles(OrderProfile orderProfile1, OrderProfile orderProfile2) {
        return orderProfile1 == null ? orderProfile2 == null : orderProfile1.equals(orderProfile2);
    }

    public static boolean compareSortMethods(SortMethod sortMethod1, SortMethod sortMethod2) {
        // Compared by identity; two nulls are equal.
        return sortMethod1 == sortMethod2;
    }

    public static boolean compareAdvancedCatalogQueryParams(AdvancedCatalogQueryParams params1,
                                                            AdvancedCatalogQueryParams params2) {
        return params1 == null ? params2 == null : params1.equals(params2);
    }

    /**
     * Without a search term on both sides the categories do not matter; with a term on both sides
     * term and category must be equal. A null and an empty term count as no term.
     */
    public static boolean compareSearchParams(String searchTerm1, SearchCategory searchCategory1,
                                              String searchTerm2, SearchCategory searchCategory2) {
        // ("", A, null, B) is true. ("x", A, "", A) is false. ("x", A, "x", B) is false because
        // the categories differ.
        if (TextUtils.isEmpty(searchTerm1) || TextUtils.isEmpty(searchTerm2)) {
            return TextUtils.isEmpty(searchTerm1) && TextUtils.isEmpty(searchTerm2);
        }
        return searchTerm1.equals(searchTerm2) && searchCategory1 == searchCategory2;
    }


    // JSON

    /**
     * Returns null if the key is missing, JSON null or an empty string.
     */
    public static String getNullableStringFromJsonObject(JSONObject jsonObject, String key) {
        // isNull is true both for a missing key and for JSON null.
        if (!jsonObject.isNull(key)) {
            try {
                String stringFromJson = jsonObject.getString(key);
                if (!TextUtils.isEmpty(stringFromJson)) {
                    return stringFromJson;
                }
            } catch (JSONException e) {}
        }
        return null;
    }

    /**
     * Returns null if the key is missing, JSON null, no integer or not greater than 0.
     */
    public static Integer getNullableAndPositiveIntegerFromJsonObject(JSONObject jsonObject, String key) {
        if (!jsonObject.isNull(key)) {
            try {
                int integerFromJson = jsonObject.getInt(key);
                // 0 and -5 give null; 7 gives 7.
                if (integerFromJson > 0) {
                    return integerFromJson;
                }
            } catch (JSONException e) {}
        }
        return null;
    }


    // Files

    public static String readStringFromTextFile(File textFile) throws IOException {
        return DPLCoreHelper.readStringFromTextFile(textFile);
    }

    public static JSONObject readJsonObjectFromTextFile(File textFile) throws IOException, JSONException {
        return DPLCoreHelper.readJsonObjectFromTextFile(textFile);
    }

    /**
     * Overwrites the file with the JSON text of the given object.
     */
    public static void writeJsonObjectToTextFile(File textFile, JSONObject jsonObject) throws IOException, JSONException {
        DPLCoreHelper.writeJsonObjectToTextFile(textFile, jsonObject);
    }

    /**
     * Deletes the folder with all its content; a missing folder is ignored.
     */
    public static void deleteFolder(File folder) {
        DPLCoreHelper.deleteFolder(folder);
    }

    /**
     * Copies the source file to the destination file, which is overwritten.
     * @return True on success, else False.
     */
    public static boolean copyFile(File source, File destination) {
        // try-with-resources closes both streams, even on failure. FileOutputStream truncates the
        // destination on open, so a failed copy leaves a partial file.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Timber.e("copy %1$s to %2$s failed: %3$s", source, destination, e.getMessage());
            return false;
        }
    }

    /**
     * Copies the source file to the document behind the given content uri (e.g. chosen by the
     * user in a save dialog).
     * @return True on success, else False.
     */
    public static boolean copyFile(File source, Uri destination) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = ApplicationInstance.getContext().getContentResolver().openOutputStream(destination)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            Timber.e("copy %1$s to %2$s failed: %3$s", source, destination, e.getMessage());
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // The file is copied in 8 KiB chunks, so it is never held in memory as a whole.
        byte[] buffer = new byte[8192];
        int length;
        // With a non-empty buffer, read returns at least one byte or -1 at the end of the stream,
        // so the loop ends only at the end.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }


    // Connectivity

    public static boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationInstance.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    // Speech recognition

    /**
     * Starts the system's speech recognition; the result comes back to the activity's
     * onActivityResult with the given request code.
     */
    public static void startSpeechRecognition(Activity activity, int requestCode, String prompt) {
        try {
            // Without an installed speech recognizer, startActivityForResult throws
            // ActivityNotFoundException. The user then gets a message instead of a crash.
            activity.startActivityForResult(createSpeechRecognitionIntent(prompt), requestCode);
        } catch (ActivityNotFoundException e) {
            MessageDialogAction.create(ApplicationInstance.getResourceString(R.string.messageVoiceInputNotSupported)).execute();
        }
    }

    /**
     * Starts the system's speech recognition; the result comes back to the fragment's
     * onActivityResult with the given request code.
     */
    public static void startSpeechRecognition(Fragment fragment, int requestCode, String prompt) {
        try {
            fragment.startActivityForResult(createSpeechRecognitionIntent(prompt), requestCode);
        } catch (ActivityNotFoundException e) {
            MessageDialogAction.create(ApplicationInstance.getResourceString(R.string.messageVoiceInputNotSupported)).execute();
        }
    }

    private static Intent createSpeechRecognitionIntent(String prompt) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
        return intent;
    }

    /**
     * Returns the best match of a speech recognition result, or null if the recognition was
     * cancelled or recognized nothing.
     */
    public static String extractSpeechRecognitionResult(int resultCode, Intent data) {
        // A cancelled recognition or missing data gives null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // An empty list or an empty first entry also gives null.
            if (results != null && !results.isEmpty() && !TextUtils.isEmpty(results.get(0))) {
                return results.get(0);
            }
        }
        return null;
    }
}
