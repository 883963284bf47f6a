/*
 * Tests CallForegroundService over its lifecycle. start sends a service intent, and a start
 * command promotes the service to the foreground with the microphone type and an ongoing
 * notification on the call-status channel. It also takes a wake lock that is held until the
 * service is destroyed. A repeated start command must reuse that one lock. If the platform refuses
 * foreground promotion, the service takes no lock and stops itself.
 */
package com.galroza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheCallInTheForegroundWithOneWakeLock() {
        CallForegroundService.start(context);
        // start only sends the intent; Robolectric records it without running the service, so the
        // service is built from that intent here.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), started.getComponent().getClassName());

        ServiceController<CallForegroundService> controller =
                Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1);
        CallForegroundService service = controller.get();
        assertEquals(7301, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("galroza_call_status", notification.getChannelId());
        assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("Galroza:active-call", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        // A second start command, start id 2, must not acquire another lock: the latest lock is
        // still the first one.
        controller.startCommand(0, 2);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());

        // stop only sends a stop intent; the lock is released when the service is destroyed, which
        // the controller does explicitly.
        CallForegroundService.stop(context);
        assertEquals(started.getComponent(), shadowOf(context).getNextStoppedService().getComponent());
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void refusedForegroundTakesNoWakeLockAndStops() {
        ServiceController<CallForegroundService> controller =
                Robolectric.buildService(CallForegroundService.class).create();
        // Set before the start command so startForeground throws the exception Android raises when
        // a foreground start is not allowed.
        shadowOf(controller.get()).setThrowInStartForeground(
                new ForegroundServiceStartNotAllowedException("refused"));
        controller.startCommand(0, 1);
        // No lock exists at all, so the service must take its wake lock only after startForeground
        // succeeds.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
