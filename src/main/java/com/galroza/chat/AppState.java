/*
 * Holds process-wide flags and identifiers as volatile statics, so a write on one thread is seen
 * by reads on any other.
 */
package com.galroza.chat;

public final class AppState {
    private AppState() {
    }

    public static volatile boolean foreground = false;
    public static volatile String activeChatTag = "";
    public static volatile String activeCallId = "";
    public static volatile boolean callAudioActive = false;
}
