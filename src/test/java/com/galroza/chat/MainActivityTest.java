/*
 * Checks that creating MainActivity registers four notification channels with the expected
 * settings. These are a high-importance chat-message channel, a low-importance call-status
 * channel, and two high-importance call channels. One call channel has the bundled ringtone and a
 * vibration pattern; the other has neither sound nor vibration.
 */
package com.galroza.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startMakesTheNotificationChannels() {
        // setup takes the activity through create, start and resume; creation is where the
        // channels are made.
        Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager manager =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("galroza_chat_messages").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel("galroza_call_status").getImportance());

        NotificationChannel calls = manager.getNotificationChannel("galroza_calls_v2");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        // The sound is a resource URI built from the package name and the raw ringtone id.
        assertEquals(Uri.parse("android.resource://com.galroza.chat/" + R.raw.call_ringtone),
                calls.getSound());
        // Times in milliseconds alternating off and on: no delay, vibrate 1000, pause 500, vibrate
        // 1000.
        assertArrayEquals(new long[]{0, 1000, 500, 1000}, calls.getVibrationPattern());

        NotificationChannel silentCalls = manager.getNotificationChannel("galroza_calls_silent");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, silentCalls.getImportance());
        assertNull(silentCalls.getSound());
        assertFalse(silentCalls.shouldVibrate());
    }
}
