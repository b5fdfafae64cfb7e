/*
 * Launches MainActivity once under Robolectric and prints the Android log and the view types and
 * channel names the engine then holds, with no assertions.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches MainActivity, as on a device. Left out of `mvn -B test`; run it with
 * `mvn -B test -Dtest=StartApp`. It prints the Android log and what the engine then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Set before the launch, so every Android log line goes to standard output as it is
        // written.
        ShadowLog.stream = System.out;
        // setup takes the activity through creation and resume, so the printed registrations
        // reflect a fully started activity.
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();
        System.out.println("view types: " + engine.getPlatformViewRegistry().getViewTypes());
        System.out.println("channels: " + engine.getBinaryMessenger().getChannelNames());
    }
}
