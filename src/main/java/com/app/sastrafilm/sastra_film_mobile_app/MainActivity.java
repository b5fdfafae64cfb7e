/*
 * Sets up the Flutter engine for the app's single activity. It adds three app-specific plugins,
 * each given this activity as its Context, and then registers the generated plugins.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

import com.app.sastrafilm.sastra_film_mobile_app.player.VideoPlayerPlugin;
import com.app.sastrafilm.sastra_film_mobile_app.trailer.TrailerPlayerPlugin;
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.VideoDownloadManagerPlugin;

public final class MainActivity extends FlutterActivity {

    @Override
    public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        flutterEngine.getPlugins()
                .add(new VideoPlayerPlugin(this));

        flutterEngine.getPlugins()
                .add(new TrailerPlayerPlugin(this));

        flutterEngine.getPlugins()
                .add(new VideoDownloadManagerPlugin(this));

        // Runs after the manual additions, so the custom plugins are attached to the engine first.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

}
