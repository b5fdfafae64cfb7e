/*
 * When attached to an engine, registers a platform view factory so Flutter can embed native video
 * player views. Detaching does nothing, so the factory registration stays in place.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player;

import android.content.Context;
import android.util.Log;

public final class VideoPlayerPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {

    private final Context context;
    private final String tag;

    public VideoPlayerPlugin(Context context) {
        this.context = context;
        this.tag = "SastraVideoPlayer";
    }

    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(this.tag, "SastraVideoPlayer - onAttachedToEngine");
        binding
                .getPlatformViewRegistry()
                .registerViewFactory("SastraVideoPlayer", new VideoPlayerViewFactory(binding, this.context));
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    }
}
