/*
 * Groups rapid headset button presses into one multi-click gesture and sends the matching command
 * to the DTPlayer service. Each press raises a shared counter, records its time, and starts a
 * polling runnable on the main looper if none is active. The runnable re-posts itself every 50 ms
 * until more than 500 ms pass without a press. It then sends play/pause, next or previous for one,
 * two or three presses and resets the counter. A single shared instance holds this state.
 */
package de.tordanix.daisy_player_library.android.player;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import de.tordanix.daisy_player_library.android.util.LibraryInstance;

public class HeadsetHelper implements Runnable {

    private final static int INTERVAL_IN_MILLISECONDS = 500;

    private static HeadsetHelper managerInstance = null;

    public static HeadsetHelper getInstance() {
        if (managerInstance == null)
            managerInstance = getInstanceSynchronized();

        return managerInstance;
    }

    private synchronized static HeadsetHelper getInstanceSynchronized() {
        if (managerInstance == null)
            managerInstance = new HeadsetHelper();

        return managerInstance;
    }

    private int numberOfHeadSetButtonClicks;
    private long lastClicked;
    private Handler handler;
    private boolean handlerIsRunning;

    private HeadsetHelper() {
        this.numberOfHeadSetButtonClicks = 0;
        this.lastClicked = 0;
        this.handler = new Handler(Looper.getMainLooper());
        this.handlerIsRunning = false;
    }

    /**
     * is called when a headset button is pressed.
     *
     */
    public void headsetButtonClicked() {
        // Each press pushes the deadline back, because run measures quiet time from the latest
        // press.
        this.numberOfHeadSetButtonClicks++;
        this.lastClicked = System.currentTimeMillis();
        // The flag keeps exactly one polling chain alive, so further presses only update the
        // counter and timestamp.
        if (!handlerIsRunning) {
            handler.post(this);
            handlerIsRunning = true;
        }
    }

    @Override
    public void run() {
        long currentTime = System.currentTimeMillis();

        // Example: presses at t=0 and t=300 give a count of 2. Polling continues until t is past
        // 800, and then action.next is sent.
        if (currentTime - lastClicked > INTERVAL_IN_MILLISECONDS) {
            Intent headsetButton = new Intent(LibraryInstance.getLibContext(), DTPlayer.class);

            switch (numberOfHeadSetButtonClicks) {
                case 1:
                    headsetButton.setAction("action.playpause");
                    break;
                case 2:
                    headsetButton.setAction("action.next");
                    break;
                case 3:
                    headsetButton.setAction("action.previous");
                    break;
            }
            // Four or more presses set no action, so nothing is started, but the counter is still
            // reset below.
            if (headsetButton.getAction() != null)
                ContextCompat.startForegroundService(LibraryInstance.getLibContext(), headsetButton);

            this.numberOfHeadSetButtonClicks = 0;

            // Clears any pending post and the flag, so the next press starts a fresh polling
            // chain.
            handler.removeCallbacks(this);
            handlerIsRunning = false;
        } else {
            handler.postDelayed(this, 50); // rerun after 50ms
        }
    }
}
