package de.tordanix.dzb_app;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

import de.tordanix.dzb_app.util.ApplicationInstance;
import stubserver.StubServer;

/**
 * The host's part in the tests, what Android and the network do and Robolectric does not: the
 * stand-in server running with the app pointed at it, the enqueued jobs run, the app's background
 * executor waited for.
 */
public final class Host {

    private Host() {
    }

    public static StubServer server() {
        try {
            return StubServer.shared();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each job enqueued so far, and those that they enqueue, then waits for the app's background work. */
    public static void runEnqueuedJobs() throws Exception {
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        settle();
        while (!ShadowRecordingJobScheduler.ENQUEUED.isEmpty()) {
            Pair<JobInfo, JobWorkItem> job = ShadowRecordingJobScheduler.ENQUEUED.remove(0);
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(job.first.getService().getClassName());
            onHandleWork.invoke(Robolectric.buildService(service).create().get(), job.second.getIntent());
            settle();
        }
    }

    /** Waits until the app's single background thread is idle, then runs what it posted to the main thread. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            ApplicationInstance.getExecutorService().submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
    }
}
