/*
 * Tracks whether a call is active and whether the speaker is selected, and routes call audio
 * between the built-in speaker and the earpiece. enterCall switches the audio mode to
 * communication and reapplies the stored speaker choice. setSpeakerphone stores the choice and
 * applies it only while inCall is true, so a choice made before enterCall takes effect once the
 * call starts. exitCall clears the route, resets both flags and returns to normal mode. The public
 * methods synchronize on the class, so the two flags and the route change together.
 */
package com.galroza.chat;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/** Chooses the communication route for the current call. */
public final class CallAudio {
    private static final String TAG = "GalrozaCallAudio";

    private static boolean inCall;
    private static boolean speaker;

    private CallAudio() {
    }

    public static synchronized void enterCall(Context context) {
        AudioManager audioManager = audioManager(context);
        // Without an AudioManager, inCall stays false, so later speaker changes are only recorded.
        if (audioManager == null) return;
        inCall = true;
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception error) {
            Log.w(TAG, "could not enter communication mode", error);
        }
        applyRoute(context, speaker);
    }

    public static synchronized void exitCall(Context context) {
        AudioManager audioManager = audioManager(context);
        // Both flags are reset before the null check, so the next call starts on the earpiece even
        // if no manager was available here.
        inCall = false;
        speaker = false;
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception error) {
            Log.w(TAG, "could not clear the call route", error);
        }
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception error) {
            Log.w(TAG, "could not restore the audio mode", error);
        }
    }

    public static synchronized void setSpeakerphone(Context context, boolean enabled) {
        speaker = enabled;
        applyRoute(context, enabled);
    }

    public static synchronized boolean isSpeakerphoneOn() {
        return speaker;
    }

    @SuppressWarnings("deprecation")
    private static void applyRoute(Context context, boolean selectedSpeaker) {
        // Outside a call, only the speaker field changes; the route is applied later by enterCall.
        if (!inCall) return;
        AudioManager audioManager = audioManager(context);
        if (audioManager == null) return;
        try {
            // Before Android 12 there is no communication-device API, so the speakerphone toggle
            // is the only way to route.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                audioManager.setSpeakerphoneOn(selectedSpeaker);
                return;
            }

            int requestedType = selectedSpeaker
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            AudioDeviceInfo requestedDevice = null;
            // Takes the first available device of the wanted type and ignores any later
            // duplicates.
            for (AudioDeviceInfo candidate : audioManager.getAvailableCommunicationDevices()) {
                if (candidate.getType() == requestedType) {
                    requestedDevice = candidate;
                    break;
                }
            }
            // With no matching device, the speaker falls back to the legacy toggle, while the
            // earpiece clears the selection and lets the system choose its default route.
            if (requestedDevice == null) {
                if (selectedSpeaker) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.clearCommunicationDevice();
                }
                return;
            }
            // If the system refuses the device, the legacy toggle is tried as a second attempt.
            if (!audioManager.setCommunicationDevice(requestedDevice)) {
                Log.w(TAG, "could not select communication device " + requestedType);
                audioManager.setSpeakerphoneOn(selectedSpeaker);
            }
        } catch (Exception error) {
            Log.w(TAG, "could not change the call route", error);
        }
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
