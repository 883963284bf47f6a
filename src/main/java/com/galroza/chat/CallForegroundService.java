/*
 * Runs a foreground service with a silent, ongoing notification and a partial wake lock for as
 * long as a call lasts. Callers use the static start and stop helpers, which log failures instead
 * of throwing. onStartCommand makes sure the channels exist, promotes the service to the
 * foreground (typed as microphone use on Android 11 and later), and only then takes the wake lock;
 * onDestroy releases it. If promotion fails, the service stops itself without taking the lock.
 * Binding is not supported, since onBind returns null.
 */
package com.galroza.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Keeps the process in the foreground while a call is active. */
public class CallForegroundService extends Service {
    private static final String TAG = "GalrozaCallService";
    private static final int NOTIFICATION_ID = 7301;

    private PowerManager.WakeLock wakeLock;

    public static void start(Context context) {
        try {
            // A service started this way must call startForeground soon after, which
            // onStartCommand does on every start.
            ContextCompat.startForegroundService(
                    context, new Intent(context, CallForegroundService.class));
        } catch (Exception error) {
            Log.w(TAG, "could not start the call service", error);
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, CallForegroundService.class));
        } catch (Exception error) {
            Log.w(TAG, "could not stop the call service", error);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CALL_STATUS channel must exist before a notification can be posted on it.
        NotificationChannels.ensure(this);
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception error) {
            Log.w(TAG, "could not enter the foreground", error);
            // Stopping here avoids leaving a started service that never reached the foreground.
            stopSelf();
            // START_NOT_STICKY means the system does not recreate the service after killing it; a
            // new start call is needed.
            return START_NOT_STICKY;
        }
        acquireWakeLock();
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        // These flags bring an existing MainActivity to the front instead of stacking a new copy.
        Intent openIntent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The immutable flag is required for PendingIntents on Android 12 and later;
        // update-current refreshes any existing intent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, NotificationChannels.CALL_STATUS)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle("Call in progress")
                .setContentText("Tap to return to Galroza Chat")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();
    }

    private void acquireWakeLock() {
        // Repeated start commands during one call reuse the held lock instead of creating another.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Galroza:active-call");
        // Without reference counting, the single release in onDestroy frees the lock however many
        // times it was acquired.
        wakeLock.setReferenceCounted(false);
        // No timeout is given, so the CPU stays awake until onDestroy releases the lock.
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Clearing the field lets a later start create a fresh lock.
        wakeLock = null;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }
}
