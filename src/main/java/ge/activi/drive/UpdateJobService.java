/*
 * Checks for app updates in a persisted periodic job every six hours, once any network is
 * available, and fetches the manifest on a worker thread. It posts one notification for each newer
 * versionCode and stores the last one notified in the "updates" prefs, so later runs stay quiet.
 */
package ge.activi.drive;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Checks the update manifest periodically in the background and posts a
 * notification when a newer version is available.
 */
public class UpdateJobService extends JobService {
    private static final int JOB_ID = 7101;
    private static final long PERIOD = 6 * 60 * 60_000L; // 6h

    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Scheduling is skipped while the job is already pending, so repeated calls keep the
        // existing period.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD)
                .setPersisted(true)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters p) {
        // The work runs off the main thread; returning true keeps the job open until jobFinished.
        new Thread(() -> {
            try {
                JSONObject m = Updater.fetchManifest();
                if (Updater.isNewer(m)) {
                    SharedPreferences sp = getSharedPreferences("updates", MODE_PRIVATE);
                    int code = m.optInt("versionCode");
                    // Tell about each version once; otherwise every six hours forever.
                    if (sp.getInt("notified", 0) < code) {
                        Notifications.show(this, "updates", 42,
                                "Activi Drive — ახალი ვერსია " + m.optString("versionName"),
                                m.optString("notes", "შეეხეთ, რომ განაახლოთ"),
                                "#/settings");
                        sp.edit().putInt("notified", code).apply();
                    }
                }
            } catch (Exception ignored) { // try again next period
            }
            // Reached after success or any failure; false asks for no extra retry, and the
            // periodic schedule carries on.
            jobFinished(p, false);
        }, "update-job").start();
        return true;
    }

    /**
     * Returning true asks for the job to be rescheduled if it is stopped early; the worker thread
     * is not interrupted.
     */
    @Override
    public boolean onStopJob(JobParameters p) { return true; }
}
