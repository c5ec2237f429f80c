package de.tordanix.daisy_player_library.android.ui.view_model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.Future;

/**
 * Offers a {@code LiveData<Future>} that can be used to check if the background task is executing.
 * If some operation takes more time than e.g. 3 seconds, ensure that it is executed using an {@code ExecutorService} or {@code AsyncTask}.
 * Otherwise the UI might be blocked and Android might be angry :)
 */
public abstract class  BackgroundLoaderViewModel extends ViewModel {
    // MEMBER VARIABLES ////////////////////////////////////////////////////////////////////////////
    private MutableLiveData<Future> liveDataFuture = new MutableLiveData<>();

    // METHODS /////////////////////////////////////////////////////////////////////////////////////
    public Future getFuture() {
        // Returns null until setFuture has been called, so callers must check before using the
        // result.
        return this.liveDataFuture.getValue();
    }
    public void setFuture(Future future) {
        // MutableLiveData.setValue must run on the main thread, so call this from the UI thread
        // only.
        this.liveDataFuture.setValue(future);
    }

    /**
     *
     * @return true if the background task is not null, not cancelled and not done.
     * Otherwise false.
     */
    public boolean isRunning() {
        if (this.liveDataFuture.getValue() == null) return false;
        return !(this.liveDataFuture.getValue().isCancelled() || this.liveDataFuture.getValue().isDone());
    }

    /**
     * Cancels the running background job by its future.
     */
    public void cancel() {
        // A future that is already done or cancelled is left untouched. cancel(true) interrupts
        // the worker thread, so a blocking read in the task can stop early.
        if (isRunning()) {
            this.liveDataFuture.getValue().cancel(true);
        }
    }
}
