package de.tordanix.daisy_player_library.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.tordanix.daisy_player_library.android.player.DTPlayer;
import de.tordanix.daisy_player_library.android.util.ShortBackgroundTask;
import de.tordanix.dzb_app.data.MediaType;
import de.tordanix.dzb_app.data.order.orders.DaisyDownloadOrder;
import de.tordanix.dzb_app.data.order.orders.DownloadOrder;

/**
 * The host's part for the player service, what Android does and Robolectric does not: the
 * DTPlayer service built and answering bindings, the intents started for it delivered to its
 * onStartCommand, its background tasks waited for, media info for the sample book's audio, the
 * clock moved while it plays. Also puts the sample book where a lend leaves a downloaded book.
 */
public final class PlayerHost {

    /** Title of the sample book (stubs/sample_book) */
    public static final String SAMPLE_TITLE = "Ein kleines Testbuch";
    /** Length of the sample book's audio.mp3 in ms */
    public static final int SAMPLE_AUDIO_DURATION = 6000;

    public final DTPlayer player;
    private int startId = 0;

    private PlayerHost(DTPlayer player) {
        this.player = player;
    }

    /** Creates the player service as Android does on the first bind or start and lets bindings reach it. */
    public static PlayerHost start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DTPlayer player = Robolectric.buildService(DTPlayer.class).create().get();
        ComponentName component = new ComponentName(application, DTPlayer.class);
        // From here on, any binding to the DTPlayer component gets the binder that onBind
        // returned.
        shadowOf(application).setComponentNameAndServiceForBindService(component,
                player.onBind(new Intent().setComponent(component)));
        // Android calls onServiceDisconnected only when the service dies, not on an unbind.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        PlayerHost host = new PlayerHost(player);
        // Reads the player's session and controller fields, so it comes after create().
        host.routeTransportControls();
        return host;
    }

    /**
     * The system's media session service passes a controller's transport controls on to the
     * session's callback; Robolectric has none. Done here for the controller the player drives its
     * own session with.
     */
    private void routeTransportControls() throws Exception {
        MediaSession session = (MediaSession) ((MediaSessionCompat) field("mediaSession")).getMediaSession();
        Object callback = field(MediaSession.class, session, "mCbStub");
        MediaController controller = (MediaController) ((MediaControllerCompat) field("mediaController")).getMediaController();
        Field binderField = MediaController.class.getDeclaredField("mSessionBinder");
        binderField.setAccessible(true);
        Object binder = binderField.get(controller);
        Class<?> sessionController = Class.forName("android.media.session.ISessionController");
        // The controller's binder is swapped for a proxy of ISessionController. Calls the proxy
        // does not route itself still reach the original binder, so everything but media buttons
        // and transport controls works as before.
        binderField.set(controller, Proxy.newProxyInstance(sessionController.getClassLoader(), new Class<?>[]{sessionController},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("sendMediaButton")) {
                        // The KeyEvent is the call's second argument. The callback gets it wrapped
                        // in a media-button intent, with this process as the caller.
                        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]);
                        invoke(callback, "onMediaButton", args[0], Process.myPid(), Process.myUid(), button, 0, null);
                        // A proxy must return a non-null value for a boolean result; null would
                        // throw here. The transport controls return nothing, so null is fine for
                        // them.
                        return true;
                    } else if (TRANSPORT_CONTROLS.contains(name)) {
                        // The callback's methods take the controller call's first argument, then
                        // this process's pid and uid, then the call's other arguments. seekTo with
                        // 2 arguments becomes onSeekTo with 4.
                        Object[] callbackArgs = new Object[args.length + 2];
                        callbackArgs[0] = args[0];
                        callbackArgs[1] = Process.myPid();
                        callbackArgs[2] = Process.myUid();
                        System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
                        // The method name gets "on" and a capital first letter: "seekTo" becomes
                        // "onSeekTo", "fastForward" becomes "onFastForward".
                        invoke(callback, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1), callbackArgs);
                        return null;
                    }
                    return method.invoke(binder, args);
                }));
    }

    /** Presses a media button (a headset's or a remote's) as the system hands it to the player's media session. */
    public void pressMediaButton(int keyCode) throws Exception {
        MediaControllerCompat controller = (MediaControllerCompat) field("mediaController");
        // Down then up, as a real press sends both.
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Runs the callbacks posted for the press.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Method names of ISessionController that the proxy hands to the session callback. A name
     * missing here goes on to the original binder.
     */
    private static final List<String> TRANSPORT_CONTROLS = Arrays.asList(
            "play", "pause", "stop", "next", "previous", "fastForward", "rewind", "seekTo");

    /**
     * Picks the first public method with the name and argument count, ignoring parameter types. If
     * none is found, it throws NoSuchMethodException.
     */
    private static void invoke(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object field(String name) throws Exception {
        return field(DTPlayer.class, player, name);
    }

    /**
     * getDeclaredField finds only fields declared by the given class itself, not inherited ones.
     */
    private static Object field(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Copies the sample book into the folder a lend of the given order leaves (with its
     * resources.json as the lend answer gives it) and tells the media player its audio.
     */
    public static File installSampleBook(int orderNr) throws Exception {
        return installSampleBook(orderNr, 1);
    }

    /** The same with every clip time of the book (and its audio) stretched by the given factor. */
    public static File installSampleBook(int orderNr, int stretch) throws Exception {
        File folder = DownloadOrder.dataFolder(MediaType.AUDIO_BOOK, orderNr, SAMPLE_TITLE);
        folder.mkdirs();
        File sample = new File("stubs/sample_book");
        StringBuilder files = new StringBuilder();
        long bytes = 0;
        // The sample is found relative to the working directory, and listFiles gives null if it is
        // missing there. Its order is not fixed, so neither is the order of the file list.
        for (File file : sample.listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (file.getName().endsWith(".smil")) {
                // Only whole-second clip times written as npt=N.000s are stretched. npt=2.000s
                // with stretch 10 becomes npt=20.000s; other times stay as they are.
                Matcher clip = Pattern.compile("npt=(\\d+)\\.000s").matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // The replacement holds only digits and fixed text, so no $ or backslash needs
                // escaping.
                StringBuffer smil = new StringBuffer();
                while (clip.find()) {
                    clip.appendReplacement(smil, "npt=" + Integer.parseInt(clip.group(1)) * stretch + ".000s");
                }
                // Overwrites the smil file just copied with the stretched times.
                Files.write(new File(folder, file.getName()).toPath(), clip.appendTail(smil).toString().getBytes(StandardCharsets.UTF_8));
            }
            files.append(files.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(file.getName()).append("\",\"anzahlBytes\":").append(file.length()).append('}');
            // The sum of the file sizes becomes the resources' total size.
            bytes += file.length();
        }
        // The JSON is built by hand, so file names go in unescaped.
        String resources = "{\"" + DaisyDownloadOrder.KEY_STREAM_URL + "\":\"" + streamUrl(orderNr) + "\",\""
                + DaisyDownloadOrder.KEY_META_ZIP_FILE_NAME + "\":\"meta.zip\",\""
                + DaisyDownloadOrder.KEY_SIZE_IN_BYTE + "\":" + bytes + ",\""
                + DaisyDownloadOrder.KEY_FILE_LIST_TO_DOWNLOAD + "\":[" + files + "]}";
        Files.write(DaisyDownloadOrder.resourcesFile(folder).toPath(), resources.getBytes(StandardCharsets.UTF_8));
        // ShadowMediaPlayer knows a duration only for a data source registered under the same path
        // the player opens. With stretch 10 this gives 6000 ms × 10 = 60 s. The 0 is the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, "audio.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(SAMPLE_AUDIO_DURATION * stretch, 0));
        return folder;
    }

    /** The stream URL a lend of the order gives (urlPFX) */
    public static String streamUrl(int orderNr) {
        return "https://127.0.0.1/daisy/" + orderNr;
    }

    /**
     * Delivers the intents started for the player so far to it, waits for its background tasks
     * and runs what is due on the main thread, until nothing is left.
     */
    public void settle() throws Exception {
        // Repeats whole rounds until one delivers no intent and finds no task running. Idling the
        // looper or a finished task can start more work.
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            // Taking an intent removes it from the queue. Intents for other services are dropped
            // without being delivered.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && DTPlayer.class.getName().equals(intent.getComponent().getClassName())) {
                    // Each start gets a new id counting from 1, and no flags.
                    player.onStartCommand(intent, 0, ++startId);
                    busy = true;
                }
            }
            for (String name : new String[]{"dtBookParser", "bookNavigatorTask"}) {
                busy |= awaitTask(name);
            }
            // Runs only what is due now; the clock does not move.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the clock on by the given time while the player plays (ShadowMediaPlayer follows the clock). */
    public void play(long milliseconds) throws Exception {
        // Everything due within the time runs as the clock moves. Then settle delivers what that
        // started.
        ShadowLooper.idleMainLooper(milliseconds, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Waits until the player's task in the given field has finished; true if it was running. */
    private boolean awaitTask(String fieldName) throws Exception {
        ShortBackgroundTask task = (ShortBackgroundTask) field(fieldName);
        if (task == null || !task.isRunning()) {
            return false;
        }
        // Waits at most 2000 × 5 ms = 10 s, and returns true even if the task still runs then.
        for (int i = 0; i < 2000 && task.isRunning(); i++) {
            Thread.sleep(5);
        }
        return true;
    }
}
