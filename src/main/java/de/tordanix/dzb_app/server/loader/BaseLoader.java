package de.tordanix.dzb_app.server.loader;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.Future;

/**
 * Superclass for all classes loading data from the server.
 */
public abstract class BaseLoader extends ViewModel {

    /**
     * The future lives in LiveData so it survives with the ViewModel; getValue may return null
     * before the first load is started.
     */
    private MutableLiveData<Future> liveDataFuture = new MutableLiveData<>();

    public Future getFuture() {
        return liveDataFuture.getValue();
    }

    public void setFuture(Future future) {
        liveDataFuture.setValue(future);
    }

    /**
     * Checks to see if this loader is currently loading data.
     *
     * @return Returns true iff the loader is currently loading data; false otherwise
     */
    public boolean isRunning() {
        // Running means a future exists that has neither been cancelled nor finished.
        return liveDataFuture.getValue() != null && !liveDataFuture.getValue().isCancelled()
                && !liveDataFuture.getValue().isDone();
    }

    /**
     * Cancels the loading process. Has no effect if nothing is being loaded.
     */
    public void cancel() {
        if (isRunning()) {
            liveDataFuture.getValue().cancel(true);
        }
    }
}
