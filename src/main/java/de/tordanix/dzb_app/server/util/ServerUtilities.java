package de.tordanix.dzb_app.server.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.R;
import de.tordanix.dzb_app.actions.ReloadAction;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.Helpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class provides functionality to handle the communication with the server.
 * It is able to login, parse the login cookies and make requests to the server.
 * It also deals with errors from the server.
 */
public class ServerUtilities {
    // special server return codes
    public static final int RC_OK = 200;
    public static final int RC_471 = 471;
    public static final int RC_472 = 472;
    public static final int RC_473 = 473;
    public static final int RC_474 = 474;
    public static final int RC_475 = 475;
    public static final int RC_476 = 476;
    public static final int RC_477 = 477;
    public static final int RC_478 = 478;
    public static final int RC_479 = 479;
    public static final int RC_480 = 480;
    public static final int RC_481 = 481;
    public static final int RC_482 = 482;
    public static final int RC_483 = 483;
    public static final int RC_484 = 484;
    public static final int RC_485 = 485;
    public static final int RC_486 = 486;
    public static final int RC_487 = 487;
    public static final int RC_LOGIN_FAILED = 401;
    public static final int RC_LOGIN_TIMEOUT = 408;

    // application return codes
    public static final int RC_CANCELLED = 1000;
    public static final int RC_NO_INTERNET_CONNECTION = 1001;
    public static final int RC_NO_LOGIN_CREDENTIALS = 1002;
    public static final int RC_NO_CATALOG = 1003;
    public static final int RC_NO_ORDER_PROFILE = 1004;
    public static final int RC_INVALID_CATALOG_NR = 1005;
    public static final int RC_SERVER_CONNECTION_ERROR = 1010;
    public static final int RC_SERVER_REQUEST_ERROR = 1011;
    public static final int RC_SERVER_RESPONSE_ERROR = 1012;
    public static final int RC_SERVER_COOKIE_PARSING_ERROR = 1013;
    public static final int RC_SERVER_LOGIN_TEMPORARY_UNAVAILABLE = 1014;
    public static final int RC_DAISY_FOLDER_CREATION_FAILED = 1020;
    public static final int RC_NOT_ENOUGH_SPACE = 1021;
    public static final int RC_FILE_DOWNLOAD_FAILED = 1022;

    // constants for network timeout
    public static final int CONNECT_TIMEOUT = 10000; // 10 seconds
    public static final int READ_TIMEOUT = 20000; // 20 seconds

    // cookie names
    private static final String COOKIE_NAME_USER_ID = "nutzer";
    private static final String COOKIE_NAME_TOKEN = "token";

    /**
     * Tries to log in to the server via HTTPS connection.
     * On successful login the received cookies are saved in an application instance variable,
     * so they can be sent with requests that require authentication.
     *
     * @param restParams the url parameters
     * @throws ServerCommunicationException if the login fails
     */
    public static synchronized void tryToLogin(String restParams)
            throws ServerCommunicationException {
        ApplicationInstance applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();

        // skip the login if the current login session was created less than 5 seconds ago
        LoginSession loginSession = applicationInstance.getLoginSession();
        if ((loginSession != null)
                && ((System.currentTimeMillis() - loginSession.getCreationTimestamp()) < 5000)) {
            Timber.d("login session is still new, skip re-login");
            return;
        }

        // reset the current login session
        applicationInstance.resetLoginSession();

        HttpsURLConnection connection = null;
        int responseCode = RC_LOGIN_FAILED;
        LoginSession newLoginSession = null;

        try {
            connection = createConnectionObject(restParams);
            connection.connect();

            responseCode = connection.getResponseCode();
            Timber.d("login -- rc=%1$d -- restParams: %2$s", responseCode, restParams);

            if (responseCode == RC_OK) {
                newLoginSession = parseAuthenticationCookies(connection);
            }
        } catch (ServerCommunicationException serverException) {
            responseCode = serverException.getReturnCode();
        } catch (IOException ioException) {
            Timber.e("Connection Error: %1$s", ioException.getMessage());

            responseCode = RC_SERVER_CONNECTION_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // The new session is stored only after the connection has been disconnected and only for
        // RC_OK; on RC_OK newLoginSession is never null, because parseAuthenticationCookies either
        // returns a session or throws.
        if (responseCode == RC_OK) {
            applicationInstance.setLoginSession(newLoginSession);
        } else {
            throw new ServerCommunicationException(responseCode);
        }
    }

    /**
     * Helper method: Parse the cookies for nutzer and token from the HTTPS headers.
     * The cookies may be in one or more "Set-Cookie" header fields.
     *
     * @param connection the HTTPS connection to the server
     * @return a new LoginSession object
     * @throws ServerCommunicationException if one of the cookies is missing
     */
    private static LoginSession parseAuthenticationCookies(HttpsURLConnection connection)
            throws ServerCommunicationException {
        final String SET_COOKIE = "Set-Cookie";

        HttpCookie userIdCookie = null;
        HttpCookie tokenCookie = null;
        try {
            // getHeaderFields().get returns null when no Set-Cookie header was sent; the
            // NullPointerException from iterating it is caught below and reported as a cookie
            // parsing error.
            for (String cookieString : connection.getHeaderFields().get(SET_COOKIE)) {
                for (HttpCookie cookie : HttpCookie.parse(cookieString)) {
                    // Names are compared case-insensitively and only the first matching cookie of
                    // each name is kept, so a later duplicate with the same name is ignored.
                    if ((userIdCookie == null) && cookie.getName().toLowerCase(Locale.ROOT).equals(COOKIE_NAME_USER_ID)) {
                        userIdCookie = cookie;
                    }
                    if ((tokenCookie == null) && cookie.getName().toLowerCase(Locale.ROOT).equals(COOKIE_NAME_TOKEN)) {
                        tokenCookie = cookie;
                    }
                }
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            // a missing or unparsable header ends the search; missing cookies are reported below
        }
        if ((userIdCookie == null) || (tokenCookie == null)) {
            throw new ServerCommunicationException(RC_SERVER_COOKIE_PARSING_ERROR);
        }

        // create new loginSession
        return new LoginSession(userIdCookie.getValue(), tokenCookie.getValue());
    }

    /**
     * Query the server without POST data, with automatic login if necessary.
     *
     * @param restParams the url parameters
     * @return a JSONObject with the parsed server response
     * @throws ServerCommunicationException in case of an error.
     */
    public static JSONObject queryServer(String restParams)
            throws ServerCommunicationException {
        return queryServer(restParams, null);
    }

    /**
     * Query the server with POST data, with automatic login if necessary.
     *
     * @param restParams the url parameters
     * @param postData   data to be sent via POST request
     * @return a JSONObject with the parsed server response
     * @throws ServerCommunicationException in case of an error.
     */
    public static JSONObject queryServer(String restParams, String postData)
            throws ServerCommunicationException {
        JSONObject jsonLibrary = null;
        int returnCode = RC_OK;

        // try to run query
        Timber.d("1. try: %1$s", restParams);
        try {
            jsonLibrary = runServerRequest(restParams, postData);
        } catch (ServerCommunicationException serviceException) {
            returnCode = serviceException.getReturnCode();
        } finally {

            // in case of an expired or missing login session, try to log in and make a new request
            if ((returnCode == RC_LOGIN_FAILED) || (returnCode == RC_LOGIN_TIMEOUT)) {
                tryToLogin(DzbQuery.login());

                Timber.d("2. try: %1$s", restParams);
                try {
                    jsonLibrary = runServerRequest(restParams, postData);
                    returnCode = RC_OK;
                } catch (ServerCommunicationException serviceException) {
                    returnCode = serviceException.getReturnCode();

                    // if there's still no authorization for the server, report the login as temporarily unavailable
                    if ((returnCode == RC_LOGIN_FAILED) || (returnCode == RC_LOGIN_TIMEOUT)) {
                        // A second 401 or 408 right after a fresh login is mapped to a separate
                        // code, so callers do not prompt for credentials again when the login
                        // itself succeeded.
                        returnCode = RC_SERVER_LOGIN_TEMPORARY_UNAVAILABLE;
                    }
                }
            }
        }

        if (returnCode != RC_OK) {
            throw new ServerCommunicationException(returnCode);
        }

        return jsonLibrary;
    }

    /**
     * Execute a server request. Requests that require authentication use the current login session.
     *
     * @param restParams the url parameters
     * @param postData   data to be sent via POST request
     * @return a JSONObject with the parsed server response
     * @throws ServerCommunicationException in case of an error
     */
    private static JSONObject runServerRequest(String restParams, String postData)
            throws ServerCommunicationException {
        if (restParams == null) {
            throw new ServerCommunicationException(RC_SERVER_REQUEST_ERROR);
        }
        if (!Helpers.isInternetAvailable()) {
            throw new ServerCommunicationException(RC_NO_INTERNET_CONNECTION);
        }

        HttpsURLConnection connection = null;
        int responseCode;
        JSONObject jsonLibrary = null;
        try {
            final int maxTries = 50;
            for (int currentTry = 0; ; ++currentTry) {

                // create new connection
                connection = createConnectionObject(restParams);

                // add authentication cookies, if it is required
                if (DzbQuery.requiresAuthentication(restParams)) {
                    ApplicationInstance applicationInstance = (ApplicationInstance) ApplicationInstance.getContext();
                    LoginSession loginSession = applicationInstance.getLoginSession();
                    if (loginSession == null) {
                        // RC_LOGIN_FAILED is thrown so that queryServer treats a missing session
                        // like an expired one and logs in before the second try.
                        throw new ServerCommunicationException(ServerUtilities.RC_LOGIN_FAILED);
                    }

                    // clear the default cookie store and log it
                    CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
                    String logString = String.format(Locale.ROOT, "cookie manager: %1$s", cookieManager);
                    if ((cookieManager != null) && (cookieManager.getCookieStore() != null) && (cookieManager.getCookieStore().getCookies() != null) && (!cookieManager.getCookieStore().getCookies().isEmpty())) {
                        logString += String.format(Locale.ROOT, ", remove %1$d cookies", cookieManager.getCookieStore().getCookies().size());
                        cookieManager.getCookieStore().removeAll();
                        logString += String.format(Locale.ROOT, ", number of cookies after removing: %1$d", cookieManager.getCookieStore().getCookies().size());
                    }

                    // The header is built as nutzer=<userId>;token=<token>, taken from the current
                    // session and read again on every loop pass.
                    connection.setRequestProperty("Cookie", String.format(Locale.ROOT, "%1$s=%2$s;%3$s=%4$s", COOKIE_NAME_USER_ID, loginSession.getUserId(), COOKIE_NAME_TOKEN, loginSession.getToken()));
                    Timber.d(logString + String.format(Locale.ROOT, "\ntoken from login session: %1$s", TextUtils.isEmpty(loginSession.getToken()) ? "empty" : "present"));
                }

                // log request headers (cookie values are hidden)
                List<String> requestHeaders = new ArrayList<>();
                for (String requestProperty : connection.getRequestProperties().keySet()) {
                    requestHeaders.add(String.format(Locale.ROOT, "    %1$s: %2$s", requestProperty, "Cookie".equalsIgnoreCase(requestProperty) ? "(hidden)" : connection.getRequestProperty(requestProperty)));
                }

                // An empty or null postData sends a GET; the body must be written before connect()
                // and getResponseCode().
                if (!TextUtils.isEmpty(postData)) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(postData.getBytes("UTF-8"));
                    outputStream.close();
                }

                connection.connect();
                responseCode = connection.getResponseCode();
                Timber.d("rc=%1$d -- restParams: %2$s    postData: %3$s", responseCode, restParams, postData);

                // log response headers (cookie values are hidden)
                List<String> responseHeaders = new ArrayList<>();
                for (String responseProperty : connection.getHeaderFields().keySet()) {
                    responseHeaders.add(String.format(Locale.ROOT, "    %1$s: %2$s", responseProperty, "Set-Cookie".equalsIgnoreCase(responseProperty) ? "(hidden)" : connection.getHeaderField(responseProperty)));
                }

                if (responseCode == RC_OK) {
                    String jsonData = parseServerResponse(connection);
                    // An empty 200 body yields an empty JSONObject instead of an error, so callers
                    // always get a non-null object on success.
                    if (!TextUtils.isEmpty(jsonData)) {
                        jsonLibrary = new JSONObject(jsonData);
                    } else {
                        jsonLibrary = new JSONObject();
                    }

                } else if (responseCode == 202) {
                    // check if maximum number of tries is reached
                    if (currentTry != maxTries) {
                        connection.disconnect();

                        // on first try, also reload the media library UI
                        if (currentTry == 0) {
                            ReloadAction.mediaLibraryUi().execute();
                        }

                        // wait 5 seconds before the next try
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException interruptedException) {
                            // set return code
                            responseCode = RC_CANCELLED;
                            break;
                        }

                        // continue request loop
                        continue;
                    } else {
                        // too many tries, set return code to "cancelled"
                        responseCode = RC_CANCELLED;
                        break;
                    }
                } else {
                    // Any status other than 200 and 202 leaves the loop with that status, which is
                    // thrown below as the return code.
                    Timber.e("headers for %1$s\n  request:\n%2$s\n  response:\n%3$s", restParams, TextUtils.join("\n", requestHeaders), TextUtils.join("\n", responseHeaders));
                }

                // break loop, when it's not an accepted request
                break;
            }

        } catch (ServerCommunicationException serverException) {
            responseCode = serverException.getReturnCode();
        } catch (IOException ioException) {
            Timber.e("Connection Error: %1$s", ioException.getMessage());

            responseCode = RC_SERVER_CONNECTION_ERROR;
        } catch (JSONException jsonException) {
            Timber.e("Json Error: %1$s", jsonException.getMessage());

            responseCode = RC_SERVER_RESPONSE_ERROR;
        } finally {
            // Only the last connection is disconnected here; connections from earlier 202 passes
            // were already disconnected before each retry.
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (responseCode != RC_OK) {
            throw new ServerCommunicationException(responseCode);
        }
        return jsonLibrary;
    }

    /**
     * Create a HttpsURLConnection object for the given query string and return it.
     *
     * @param restParams the url parameters
     * @return a HttpsURLConnection object for the given query string
     * @throws IOException if an I/O error occurs
     */
    private static HttpsURLConnection createConnectionObject(String restParams)
            throws IOException {
        // create url
        URL url = new URL(String.format(Locale.ROOT, "%1$s/%2$s", BuildConfig.SERVER_URL, restParams));

        // open a connection to that URL
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        // set connect and read timeout
        connection.setConnectTimeout(ServerUtilities.CONNECT_TIMEOUT); // 10 seconds
        connection.setReadTimeout(ServerUtilities.READ_TIMEOUT); // 20 seconds

        // set request headers
        connection.setRequestProperty("Accept", "application/json, application/gzip");

        // set the user agent
        connection.setRequestProperty("User-agent", String.format(Locale.ROOT, "%1$s/%2$s (Android:%3$s)", ApplicationInstance.getResourceString(R.string.app_name), "2.1", Build.VERSION.RELEASE));

        return connection;
    }

    /**
     * Parse the JSON response from the server and return it.
     *
     * @param connection the HTTPS connection to the server
     * @return the server response
     * @throws ServerCommunicationException in case of an error
     */
    private static String parseServerResponse(HttpsURLConnection connection)
            throws ServerCommunicationException {
        BufferedReader reader = null;
        InputStream inputStream = null;
        StringBuilder sb = null;
        try {
            // get an input stream from the opened connection
            inputStream = connection.getInputStream();
            // use a buffered reader to read the input stream
            if ((connection.getContentType() != null) && (connection.getContentType().equals("application/gzip"))) {
                // gzip-compressed response
                reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream), "utf-8"), 8);
            } else {
                // standard JSON response
                reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            }

            // read the input stream line by line
            String line;
            sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, so the returned text
                // differs from the raw body in its line endings.
                sb.append(line).append("\n");
            }

        } catch (IOException ioException) {
            Timber.e("parseServerResponse: %1$s", ioException.getMessage());
            ioException.printStackTrace();
            // Clearing the builder marks the read as failed, so a partial body is never returned.
            sb = null;
        } finally {
            // ensure the connection's streams are always closed
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    // ignore
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    // ignore
                }
            }
        }

        if (sb == null) {
            throw new ServerCommunicationException(RC_SERVER_RESPONSE_ERROR);
        }
        return sb.toString();
    }

    /**
     * Get the error message for a given returnCode.
     *
     * @param returnCode the returnCode
     * @return the error message
     */
    public static String getErrorMessageForReturnCode(int returnCode) {
        Context context = ApplicationInstance.getContext();
        switch (returnCode) {
            case RC_OK:
                // RC_OK maps to an empty message so callers can pass any return code without
                // checking for success first.
                return "";
            case RC_471:
                return context.getResources().getString(R.string.errorReturnCode471);
            case RC_472:
                return context.getResources().getString(R.string.errorReturnCode472);
            case RC_473:
                return context.getResources().getString(R.string.errorReturnCode473);
            case RC_474:
                return context.getResources().getString(R.string.errorReturnCode474);
            case RC_475:
                return context.getResources().getString(R.string.errorReturnCode475);
            case RC_476:
                return context.getResources().getString(R.string.errorReturnCode476);
            case RC_477:
                return context.getResources().getString(R.string.errorReturnCode477);
            case RC_478:
                return context.getResources().getString(R.string.errorReturnCode478);
            case RC_479:
                return context.getResources().getString(R.string.errorReturnCode479);
            case RC_480:
                return context.getResources().getString(R.string.errorReturnCode480);
            case RC_481:
                return context.getResources().getString(R.string.errorReturnCode481);
            case RC_482:
                return context.getResources().getString(R.string.errorReturnCode482);
            case RC_483:
                return context.getResources().getString(R.string.errorReturnCode483);
            case RC_484:
                return context.getResources().getString(R.string.errorReturnCode484);
            case RC_485:
                return context.getResources().getString(R.string.errorReturnCode485);
            case RC_486:
                return context.getResources().getString(R.string.errorReturnCode486);
            case RC_487:
                return context.getResources().getString(R.string.errorReturnCode487);
            case RC_LOGIN_FAILED:
                // The 401 message depends on the build's login method: USER_DATA has its own text
                // and every other method uses the password text.
                switch (BuildConfig.LOGIN_METHOD) {
                    case USER_DATA:
                        return context.getResources().getString(R.string.errorReturnCode401UserData);

                    default:
                        return context.getResources().getString(R.string.errorReturnCode401Password);
                }
            case RC_LOGIN_TIMEOUT:
                return context.getResources().getString(R.string.errorReturnCode408);
            case RC_CANCELLED:
                return context.getResources().getString(R.string.errorCancelled);
            case RC_NO_INTERNET_CONNECTION:
                return context.getResources().getString(R.string.errorNoInternetConnection);
            case RC_NO_LOGIN_CREDENTIALS:
                return context.getResources().getString(R.string.errorNoLoginCredentials);
            case RC_NO_CATALOG:
                return context.getResources().getString(R.string.errorNoCatalog);
            case RC_NO_ORDER_PROFILE:
                return context.getResources().getString(R.string.errorNoOrderProfile);
            case RC_INVALID_CATALOG_NR:
                return context.getResources().getString(R.string.errorInvalidCatalogNr);
            case RC_SERVER_CONNECTION_ERROR:
                return context.getResources().getString(R.string.errorServerConnection);
            case RC_SERVER_REQUEST_ERROR:
                return context.getResources().getString(R.string.errorServerRequest);
            case RC_SERVER_RESPONSE_ERROR:
                return context.getResources().getString(R.string.errorServerResponse);
            case RC_SERVER_COOKIE_PARSING_ERROR:
                return context.getResources().getString(R.string.errorServerCookieParsing);
            case RC_SERVER_LOGIN_TEMPORARY_UNAVAILABLE:
                return context.getResources().getString(R.string.errorServerLoginTemporaryUnavailable);
            case RC_DAISY_FOLDER_CREATION_FAILED:
                return context.getResources().getString(R.string.errorDaisyFolderCreationFailed);
            case RC_NOT_ENOUGH_SPACE:
                return context.getResources().getString(R.string.errorNotEnoughSpace);
            case RC_FILE_DOWNLOAD_FAILED:
                return context.getResources().getString(R.string.errorFileDownloadFailed);
            default:
                // Unknown codes, including any HTTP status not listed above, are put into the
                // generic message format together with their number.
                return String.format(Locale.ROOT, context.getResources().getString(R.string.messageUnknownError), returnCode);
        }
    }
}
