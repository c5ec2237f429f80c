package de.tordanix.dzb_app;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's JobScheduler drops the work that a JobIntentService enqueues; this one keeps it, so
 * that Host can hand it to the service as Android would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /**
     * Static and shared by all tests; Host clears it when a new application appears.
     */
    static final List<Pair<JobInfo, JobWorkItem>> ENQUEUED = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        ENQUEUED.add(new Pair<>(job, work));
        // Still passed on, so the scheduler records the job as pending until Host cancels it.
        return super.enqueue(job, work);
    }
}
