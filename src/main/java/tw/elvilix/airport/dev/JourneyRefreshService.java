/*
 * Runs the journey refresh on one background thread and tells the job scheduler when it ends;
 * refresh polls the volatile stopped flag and thread interruption through the supplied callback.
 */
package tw.elvilix.airport.dev;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Refreshes journey data in a background job. */
public class JourneyRefreshService extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean stopped;

    @Override public boolean onStartJob(JobParameters parameters) {
        stopped = false;
        worker.execute(() -> {
            try {
                FlightJourneyStore.refresh(this, () -> stopped || Thread.currentThread().isInterrupted());
            } catch (Exception ignored) {
            } finally {
                // jobFinished is skipped after a stop, since the system has already ended the job.
                if (!stopped) jobFinished(parameters, false);
            }
        });
        // true tells the system that the work continues asynchronously.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        stopped = true;
        // true asks the system to reschedule the stopped job.
        return true;
    }

    @Override public void onDestroy() {
        stopped = true;
        // shutdownNow interrupts the worker, which the callback also observes.
        worker.shutdownNow();
        super.onDestroy();
    }
}
