package de.tordanix.dzb_app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import de.tordanix.daisy_player_library.android.player.DTPlayerSettings;
import de.tordanix.daisy_player_library.android.player.HeadsetHelper;
import de.tordanix.daisy_player_library.android.util.ShakeDetector;
import de.tordanix.dzb_app.actions.list_actions.ServerAction;
import de.tordanix.dzb_app.actions.list_actions.server_actions.login_actions.LoginWithPasswordAction;
import de.tordanix.dzb_app.braillebookreader.BrailleBookmarkManager;
import de.tordanix.dzb_app.server.ServerActionHandler;
import de.tordanix.dzb_app.ui.activity.MainActivity;
import de.tordanix.dzb_app.util.ApplicationInstance;
import stubserver.StubServer;

/**
 * The host's part in the tests, what Android and the network do and Robolectric does not: the
 * stand-in server running with the app pointed at it, the app started as Android starts it, the
 * enqueued jobs run, the app's background executor waited for.
 */
public final class Host {

    /** The stand-in's password account */
    public static final String ERIKA = "erika.muster@example.org";
    public static final String ERIKA_PASSWORD = "Lesen2024";

    private Host() {
    }

    /**
     * The application of the last test seen; a new instance from Robolectric means a new test has
     * begun.
     */
    private static Application application;

    public static StubServer server() {
        try {
            // Compared by identity, so the clean-up runs once per test, on the first call in it.
            if (application != RuntimeEnvironment.getApplication()) {
                application = RuntimeEnvironment.getApplication();
                endEarlierRuns();
            }
            return StubServer.shared();
        } catch (Exception e) {
            // Wrapped so that callers such as a @Before method need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android starts each run of the app in a new process. Robolectric keeps the static state of
     * the earlier tests' runs: the singletons made for their applications, the file provider's
     * cached paths of their folders, WorkManager and the initialiser that made it for their
     * application, the local broadcast manager with the receivers of their applications,
     * activities and fragments, and the jobs they enqueued. All of it would act in this test, so
     * it is dropped; the broadcast manager stays (this application's receivers are in it already)
     * and hands this application to its receivers.
     */
    @SuppressWarnings("unchecked")
    private static void endEarlierRuns() throws Exception {
        // Jobs left by earlier tests would otherwise be run by runEnqueuedJobs in this one.
        ShadowRecordingJobScheduler.ENQUEUED.clear();
        // Once this is null, the provider set up in startApp initialises again for this
        // application.
        forget(AppInitializer.class, "sInstance");
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(DTPlayerSettings.class, "managerInstance");
        forget(HeadsetHelper.class, "managerInstance");
        forget(ShakeDetector.class, "managerInstance");
        forget(BrailleBookmarkManager.class, "brailleBookmarkManagerInstance");
        // A static map of path strategies, built from the folders of whichever application first
        // used it.
        Field fileProviderPaths = FileProvider.class.getDeclaredField("sCache");
        fileProviderPaths.setAccessible(true);
        ((Map<?, ?>) fileProviderPaths.get(null)).clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(application);
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        // The keys are copied because unregisterReceiver changes mReceivers, which would break
        // iteration over it.
        for (BroadcastReceiver receiver : new ArrayList<>(((Map<BroadcastReceiver, ?>) receivers.get(broadcasts)).keySet())) {
            Context owner = null;
            try {
                // Only inner and anonymous classes have this field; other receivers throw here and
                // are kept.
                Field outer = receiver.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                Object instance = outer.get(receiver);
                // A fragment without a context, or an outer object that is neither a fragment nor
                // a context, leaves owner null, and that receiver is kept.
                owner = instance instanceof Fragment ? ((Fragment) instance).getContext() : instance instanceof Context ? (Context) instance : null;
            } catch (NoSuchFieldException e) {
                // not a receiver of one of the app's components
            }
            // Only receivers owned by another application are dropped; this application's own stay
            // registered.
            if (owner != null && owner.getApplicationContext() != application) {
                broadcasts.unregisterReceiver(receiver);
            }
        }
        Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
        context.setAccessible(true);
        // The manager would otherwise still hold the earlier application and pass it to every
        // receiver.
        context.set(broadcasts, application);
    }

    /**
     * Sets the static field to null, so the next getInstance builds a fresh object. A renamed
     * field throws here, and every test fails at start.
     */
    private static void forget(Class<?> singleton, String instance) throws Exception {
        Field field = singleton.getDeclaredField(instance);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app from its launcher intent, as a user does. */
    public static ActivityController<MainActivity> startApp() throws Exception {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
    }

    /**
     * Starts the app with the given intent (the launcher's or a shortcut's), with the stand-in
     * server running; first what Android does at the process start and Robolectric does not:
     * creating the manifest's providers (WorkManager's initialisation).
     */
    public static ActivityController<MainActivity> startApp(Intent intent) throws Exception {
        server();
        // The authority must match the provider's authority in the manifest, or WorkManager is not
        // initialised.
        Robolectric.setupContentProvider(InitializationProvider.class, "de.tordanix.dzb_app.androidx-startup");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /** Enqueues the action as the app does, runs the job and returns the return code it broadcast. */
    public static int run(ServerAction action) throws Exception {
        server();
        // An array so the receiver can write to it; -1 stays when no matching broadcast arrives.
        int[] returnCode = {-1};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other actions are ignored; this relies on the action's equals.
                if (action.equals(intent.getSerializableExtra(ServerActionHandler.EXTRA_SERVER_ACTION))) {
                    returnCode[0] = intent.getIntExtra(ServerActionHandler.EXTRA_RETURN_CODE, -1);
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before enqueuing, so a broadcast sent while the job runs is not missed.
        broadcasts.registerReceiver(receiver, new IntentFilter(ServerActionHandler.SERVER_ACTION_FINISHED));
        ServerActionHandler.enqueueServerAction(action);
        runEnqueuedJobs();
        // Unregistered so later runs do not write into this call's array.
        broadcasts.unregisterReceiver(receiver);
        return returnCode[0];
    }

    /** Logs in the way the login dialog does, with a password account of the stand-in. */
    public static void logIn(String email, String password) throws Exception {
        assertEquals("login of " + email, 200, run(LoginWithPasswordAction.create(email, password)));
    }

    /** Runs each job enqueued so far, and those that they enqueue, then waits for the app's background work. */
    public static void runEnqueuedJobs() throws Exception {
        // Called through the base class's declared method, so each service's own override runs.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Settles first so jobs enqueued by pending background work are already in the list.
        settle();
        while (!ShadowRecordingJobScheduler.ENQUEUED.isEmpty()) {
            // Taken first in, first out; jobs enqueued while one runs are appended and run in the
            // same loop.
            Pair<JobInfo, JobWorkItem> job = ShadowRecordingJobScheduler.ENQUEUED.remove(0);
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(job.first.getService().getClassName());
            // Each job gets a new service instance, and its work runs on this thread.
            onHandleWork.invoke(Robolectric.buildService(service).create().get(), job.second.getIntent());
            // The same job id can have more work queued; it is cancelled only once none is left.
            if (ShadowRecordingJobScheduler.ENQUEUED.stream().noneMatch(next -> next.first.getId() == job.first.getId())) {
                // its work is done, so the job finishes and is no longer pending
                RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancel(job.first.getId());
            }
            settle();
        }
    }

    /** Waits until the app's single background thread is idle, then runs what it posted to the main thread. */
    public static void settle() throws Exception {
        // Three rounds cover background work that posts to the main thread, which in turn submits
        // more background work. Chains longer than three rounds are left unrun.
        for (int i = 0; i < 3; i++) {
            // An empty task's get() waits for earlier tasks only because the executor runs one
            // task at a time, in order.
            ApplicationInstance.getExecutorService().submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
    }
}
