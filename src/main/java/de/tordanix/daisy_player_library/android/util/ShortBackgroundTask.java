package de.tordanix.daisy_player_library.android.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class ShortBackgroundTask {
    // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////////
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Results can be posted through this handler from executeInBackground.
     */
    private Handler handler = new Handler(Looper.getMainLooper());// using the Looper.getMainLooper() ensures, that the handler always executes on the UI Thread.
    private Future executor = null;

    // METHODS /////////////////////////////////////////////////////////////////////////////////////
    public void execute() {
        // The foreground hook runs synchronously on the caller's thread before the background work
        // is submitted.
        executeStillInForeground();
        // Calling execute again reuses the same single thread, so tasks run in order. The executor
        // field only tracks the latest one.
        this.executor = executorService.submit(() -> executeInBackground());
    }

    public Handler getHandler() {
        return this.handler;
    }

    /** will return false if the task terminates, crashes, is cancelled, ...*/
    public boolean isRunning() {
        // Returns false before execute has been called.
        return this.executor != null &&  !this.executor.isCancelled() && !this.executor.isDone();
    }

    public boolean isCancelled() {
        return this.executor != null &&  this.executor.isCancelled();
    }

    /** cancel the task in the background */
    public void cancel() {
        if (this.executor != null) {
            // cancel(true) interrupts executeInBackground. The work only stops if it checks for
            // interruption or blocks.
            this.executor.cancel(true);
        }
    }

    // ABSTRACT METHODS ////////////////////////////////////////////////////////////////////////////
    /** Execute the background tasks. You will have to use {@code this.getHandler()} to pass the results from the background task to the foreground
     * or you will use {@code LiveData<>} for this.
     */
    public abstract void executeInBackground();

    /** If you need to prepare the Background execution (still in foreground) you can do it here.*/
    public void executeStillInForeground() { }
}
