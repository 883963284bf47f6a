/*
 * Robolectric tests for how CallAudio routes call audio. Each test offers a set of communication
 * devices to the shadow AudioManager, drives enterCall, setSpeakerphone and exitCall, then checks
 * the audio mode, the chosen communication device and the speakerphone toggle. A speaker choice
 * made before a call is only applied when the call starts. When the wanted device is missing, the
 * route is cleared or the toggle is used instead. When the wanted device is refused, the toggle is
 * used instead.
 */
package com.galroza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = context.getSystemService(AudioManager.class);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);

    /**
     * CallAudio keeps static state, as the context-free isSpeakerphoneOn shows, so exitCall runs
     * after every test to keep mode, routing and the speaker flag from leaking into the next one.
     */
    @After
    public void endCall() {
        CallAudio.exitCall(context);
    }

    @Test
    public void callRoutesBetweenSpeakerAndEarpiece() {
        offer(speaker, earpiece);
        CallAudio.setSpeakerphone(context, true);
        // Outside a call the preference is only remembered; no device is picked yet.
        assertNull(audioManager.getCommunicationDevice());

        CallAudio.enterCall(context);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        // The speaker preference stored before the call is applied on entry.
        assertEquals(speaker, audioManager.getCommunicationDevice());

        CallAudio.setSpeakerphone(context, false);
        assertEquals(earpiece, audioManager.getCommunicationDevice());

        CallAudio.exitCall(context);
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(CallAudio.isSpeakerphoneOn());
    }

    @Test
    public void missingOrRefusedDeviceFallsBack() {
        offer(speaker);
        CallAudio.enterCall(context);
        CallAudio.setSpeakerphone(context, true);
        CallAudio.setSpeakerphone(context, false);
        // With only a speaker offered, turning the speaker off clears the device instead of
        // picking an absent earpiece.
        assertNull("no earpiece: the default route", audioManager.getCommunicationDevice());

        offer(earpiece);
        CallAudio.setSpeakerphone(context, true);
        // With only an earpiece offered, turning the speaker on falls back to the speakerphone
        // toggle.
        assertTrue("no speaker: the toggle", audioManager.isSpeakerphoneOn());

        // Locking makes the shadow refuse a new communication device, so turning the speaker off
        // has to go through the toggle.
        shadowOf(audioManager).lockCommunicationDevice(true);
        CallAudio.setSpeakerphone(context, false);
        assertFalse("refused earpiece: the toggle", audioManager.isSpeakerphoneOn());
    }

    /**
     * Replaces the whole list of available devices, so each call defines the full set.
     */
    private void offer(AudioDeviceInfo... devices) {
        shadowOf(audioManager).setAvailableCommunicationDevices(Arrays.asList(devices));
    }

    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }
}
