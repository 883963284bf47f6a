/*
 * Entry activity whose creation runs the platform setup first, then passes itself as context to
 * NotificationChannels.ensure.
 */
package com.galroza.chat;

import android.app.Activity;
import android.os.Bundle;

/** The app's start: it makes the notification channels each time it is created. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationChannels.ensure(this);
    }
}
