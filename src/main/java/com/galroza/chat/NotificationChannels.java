/*
 * Registers four notification channels: messages, ringing incoming calls with a bundled ringtone,
 * silent incoming calls, and a low-importance ongoing-call status. ensure can be called
 * repeatedly, for example before each foreground start, because creating a channel whose ID
 * already exists does not duplicate it. The system keeps the existing channel's sound, vibration
 * and importance settings, so changes made to those here do not reach a channel that was already
 * created.
 */
package com.galroza.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationChannels {
    public static final String MESSAGES = "galroza_chat_messages";
    public static final String CALLS = "galroza_calls_v2";
    public static final String CALLS_SILENT = "galroza_calls_silent";
    public static final String CALL_STATUS = "galroza_call_status";

    private NotificationChannels() {
    }

    public static void ensure(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel messages = new NotificationChannel(
                MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("New messages");
        messages.enableVibration(true);
        messages.setShowBadge(true);
        manager.createNotificationChannel(messages);

        NotificationChannel calls = new NotificationChannel(
                CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming voice and video calls");
        calls.enableVibration(true);
        // Starts at once, vibrates 1000 ms, pauses 500 ms, then vibrates 1000 ms.
        calls.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        AudioAttributes ringtoneAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Builds an android.resource URI from the package name and the numeric resource ID of the
        // bundled ringtone.
        calls.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" +
                R.raw.call_ringtone), ringtoneAttributes);
        calls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(calls);

        NotificationChannel silentCalls = new NotificationChannel(
                CALLS_SILENT, "Incoming calls while the app is open",
                NotificationManager.IMPORTANCE_HIGH);
        silentCalls.setDescription("The in-app call screen plays the ringtone");
        // Clearing the sound removes the default notification sound, so only the in-app screen
        // rings.
        silentCalls.setSound(null, null);
        silentCalls.enableVibration(false);
        silentCalls.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(silentCalls);

        NotificationChannel callStatus = new NotificationChannel(
                CALL_STATUS, "Ongoing call", NotificationManager.IMPORTANCE_LOW);
        callStatus.setDescription("Keeps the call connected while the app is in the background");
        callStatus.setSound(null, null);
        callStatus.setShowBadge(false);
        manager.createNotificationChannel(callStatus);
    }
}
