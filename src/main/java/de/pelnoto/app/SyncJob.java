/*
 * Lets the system run a sync pass now and then while a network is there. schedule keeps a single
 * periodic job; onStartJob runs the pass on its own thread and reports the end with jobFinished.
 */
package de.pelnoto.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Regelmäßiger Abgleich im Hintergrund, sobald ein Netz da ist. */
public class SyncJob extends JobService {
    static final int JOB_ID = 4713;

    /** Plant den Job einmal; ist er schon geplant, bleibt es bei diesem. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(4 * 60 * 60 * 1000L)
                .build());
    }

    @Override public boolean onStartJob(final JobParameters params) {
        final Context app = getApplicationContext();
        new Thread(() -> { Sync.run(app); jobFinished(params, false); }, "pelnoto-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
