package de.tordanix.dzb_app.server;

import com.google.common.hash.Hashing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import de.tordanix.dzb_app.BuildConfig;
import de.tordanix.dzb_app.Host;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ChangePasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ResetPasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.ServerStatusAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithUserDataAction;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.Order;
import de.tordanix.dzb_app.data.order.OrderProfile;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;
import de.tordanix.dzb_app.server.loader.order_loader.MediaLibraryQueryRequest;
import de.tordanix.dzb_app.server.util.DzbQuery;
import de.tordanix.dzb_app.server.util.LoginSession;
import de.tordanix.dzb_app.util.ApplicationInstance;
import de.tordanix.dzb_app.util.SettingsManager;

import static de.tordanix.dzb_app.Host.ERIKA;
import static de.tordanix.dzb_app.Host.ERIKA_PASSWORD;
import static de.tordanix.dzb_app.Host.logIn;
import static de.tordanix.dzb_app.Host.run;
import static de.tordanix.dzb_app.server.ServerJobs.orderProfiles;
import static de.tordanix.dzb_app.server.ServerJobs.orders;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account's server jobs (log in, change and reset the password), the server status with its
 * clean-up, and the session's error paths. The tests that change a password use the stand-in's
 * second password account and give it back its password, as other tests share the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Every test that logs in with this account ends by changing its password back to
     * MAX_PASSWORD.
     */
    private static final String MAX = "max.probe@example.org";
    private static final String MAX_PASSWORD = "Probe2024";

    private ApplicationInstance app;

    @Before
    public void setUp() {
        // Host.server runs first, so that state left by earlier tests' applications is cleared
        // before this test's application is used.
        Host.server();
        app = (ApplicationInstance) RuntimeEnvironment.getApplication();
    }

    @Test
    public void logInWithPassword() throws Exception {
        assertEquals(200, run(LoginWithPasswordAction.create(ERIKA, ERIKA_PASSWORD)));

        assertEquals("100123", app.getLoginSession().getUserId());
        SettingsManager.LoginPasswordSettings stored = SettingsManager.getInstance().getLoginPasswordSettings();
        assertEquals(ERIKA, stored.getEmailAddress());
        // The settings hold the hex SHA-256 digest, so the expected value is computed with the
        // same Guava hash in sha256.
        assertEquals(sha256(ERIKA_PASSWORD), stored.getHashedPassword());
        assertEquals("100123", stored.getUserId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A 401 refusal must leave neither a session nor stored credentials behind.
        assertEquals(401, run(LoginWithPasswordAction.create(ERIKA, "Lesen2023")));

        assertNull(app.getLoginSession());
        assertFalse(SettingsManager.getInstance().hasLoginCredentials());
    }

    @Test
    public void logInWithUserData() throws Exception {
        // GregorianCalendar's month is zero-based, so the argument 2 means the third month.
        assertEquals(200, run(LoginWithUserDataAction.create(100456, "Jürgen", "Beispiel",
                new GregorianCalendar(1961, 2, 14).getTime())));

        assertEquals("100456", app.getLoginSession().getUserId());
        assertTrue(SettingsManager.getInstance().hasLoginCredentials());
    }

    @Test
    public void changePassword() throws Exception {
        logIn(MAX, MAX_PASSWORD);

        assertEquals(200, run(ChangePasswordAction.create(MAX_PASSWORD, "Probe2025")));
        assertEquals(sha256("Probe2025"), SettingsManager.getInstance().getLoginPasswordSettings().getHashedPassword());

        // Once the stored credentials are gone, the next login attempts use only the password
        // passed to them.
        SettingsManager.getInstance().resetLoginCredentials(); // log out, as LogoutDialog does
        assertEquals(401, run(LoginWithPasswordAction.create(MAX, MAX_PASSWORD)));
        assertEquals(200, run(LoginWithPasswordAction.create(MAX, "Probe2025")));

        // This puts the original password back for the other tests that share the server.
        assertEquals(200, run(ChangePasswordAction.create("Probe2025", MAX_PASSWORD)));
    }

    @Test
    public void resetPassword() throws Exception {
        logIn(MAX, MAX_PASSWORD);

        String mailed = passwordMailedDuring(() -> run(ResetPasswordAction.create(MAX)));

        // After a reset, the app drops both its stored credentials and its session.
        assertFalse(SettingsManager.getInstance().hasLoginCredentials());
        assertNull(app.getLoginSession());
        assertEquals(401, run(LoginWithPasswordAction.create(MAX, MAX_PASSWORD)));
        assertEquals(200, run(LoginWithPasswordAction.create(MAX, mailed)));

        assertEquals(200, run(ChangePasswordAction.create(mailed, MAX_PASSWORD)));
    }

    @Test
    public void serverStatusDeletesFoldersNoLentOrderOwns() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        // a lent journal issue (the stand-in's subscriptions) with its download folder, and a stray folder
        MediaLibraryQueryRequest journals = new MediaLibraryQueryRequest(orderProfiles().result.get(MediaType.JOURNAL).get(0));
        // This takes the first order of the first order-status group that the journal query
        // returns.
        Order issue = orders(journals, 1).result.getOrderByOrderStatusMap().values().iterator().next().get(0);
        File issueFolder = ((DownloadOrder) issue).getDataFolder();
        File strayFolder = new File(app.getExternalFilesDir(null), "1-4711-Verwaiste_Ausleihe");
        // The && stops at the first false result. mkdirs returns false for a folder that already
        // exists, so a leftover folder from an earlier run fails this assertion.
        assertTrue(issueFolder.mkdirs() && strayFolder.mkdirs() && new File(strayFolder, "ncc.html").createNewFile());

        assertEquals(200, run(ServerStatusAction.create()));

        // The stray folder belongs to no lent order and is deleted; the issue's own folder and its
        // order stay.
        assertFalse(strayFolder.exists());
        assertTrue(issueFolder.exists());
        assertTrue(SettingsManager.getInstance().getDownloadOrderList().contains(issue));
    }

    @Test
    public void sessionEndedElsewhereIsRenewedWithStoredCredentials() throws Exception {
        logIn(ERIKA, ERIKA_PASSWORD);
        LoginSession ended = app.getLoginSession();
        // the account logs in on another device: the stand-in keeps one token per user
        assertEquals(200, requestElsewhere(DzbQuery.login(ERIKA, sha256(ERIKA_PASSWORD))));
        Thread.sleep(5100); // tryToLogin keeps a session younger than 5 s

        // This request reaches the server with the replaced token. The expected result is that the
        // app logs in again with its stored credentials, so there is no error code and the session
        // is a new one.
        ServerJobs.Outcome<LinkedHashMap<MediaType, ArrayList<OrderProfile>>> profiles = orderProfiles();

        assertNull(profiles.errorCode);
        assertEquals(5, profiles.result.size());
        assertNotEquals(ended, app.getLoginSession());
    }

    @Test
    public void expiredSessionWhoseReloginFailsAsksForLogin() throws Exception {
        logIn(MAX, MAX_PASSWORD);
        // the password is reset on the website: the session ends and the stored password is stale
        String mailed = passwordMailedDuring(() -> requestElsewhere(DzbQuery.resetPassword(MAX)));
        Thread.sleep(5100); // tryToLogin keeps a session younger than 5 s

        // The automatic re-login uses the stale password. It fails with 401, which is reported as
        // the error code, and the session is cleared.
        assertEquals(Integer.valueOf(401), orderProfiles().errorCode);
        assertNull(app.getLoginSession());

        logIn(MAX, mailed);
        // The original password is restored for the tests that follow.
        assertEquals(200, run(ChangePasswordAction.create(mailed, MAX_PASSWORD)));
    }

    private static String sha256(String password) {
        return Hashing.sha256().hashString(password, UTF_8).toString();
    }

    /** A request from outside the app (another device, the website). */
    private static int requestElsewhere(String path) throws Exception {
        // The URL is SERVER_URL, a slash, then the query path built by DzbQuery.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BuildConfig.SERVER_URL + "/" + path).openConnection();
        try {
            // getResponseCode sends the request and returns the status only; the body is never
            // read.
            return connection.getResponseCode();
        } finally {
            // disconnect runs even when getResponseCode throws.
            connection.disconnect();
        }
    }

    /** Runs the reset, which must succeed; the stand-in "mails" the new password by printing it. */
    private static String passwordMailedDuring(Callable<Integer> reset) throws Exception {
        // The real stdout is kept so that it can be restored whatever the reset does.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure that everything printed during the call reaches the buffer
        // and can be decoded there.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            // The cast unboxes the Integer, so a null return would throw a NullPointerException.
            assertEquals(200, (int) reset.call());
        } finally {
            System.setOut(out);
        }
        // The group captures the first run of non-space characters after the colon. For example,
        // "new password for a@b: Xy12" yields "Xy12"; find takes only the first such line.
        Matcher mail = Pattern.compile("new password for \\S+: (\\S+)").matcher(printed.toString(UTF_8));
        assertTrue(mail.find());
        return mail.group(1);
    }
}
