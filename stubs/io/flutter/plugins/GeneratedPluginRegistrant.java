// Stand-in for the file that the Flutter tool writes from the app's pubspec. No plugin package of
// the pubspec is known here, so it registers none and only says that it ran.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        Log.d("GeneratedPluginRegistrant", "registerWith: no plugins to register");
    }
}
