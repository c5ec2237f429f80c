package de.tordanix.dzb_app.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInstanceTest {

    @Test
    public void applicationFromTheManifestCreatesItsNotificationChannel() {
        Context context = RuntimeEnvironment.getApplication();
        assertSame(context, ApplicationInstance.getInstance());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(ApplicationInstance.HIGH_PRIORITY_NOTIFICATION_CHANNEL_ID));
    }
}
