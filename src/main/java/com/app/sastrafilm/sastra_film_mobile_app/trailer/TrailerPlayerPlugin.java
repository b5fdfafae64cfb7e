/*
 * When attached to an engine, registers a platform view factory so Flutter can embed native
 * trailer player views. Detaching does nothing, so the registration stays in place.
 */
package com.app.sastrafilm.sastra_film_mobile_app.trailer;

import android.content.Context;
import android.util.Log;

public final class TrailerPlayerPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {

    private final Context context;
    private final String tag;

    public TrailerPlayerPlugin(Context context) {
        this.context = context;
        this.tag = "SastraTrailerPlayer";
    }

    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(this.tag, "SastraTrailerPlayer - onAttachedToEngine");
        binding
                .getPlatformViewRegistry()
                .registerViewFactory("SastraTrailerPlayer", new TrailerPlayerViewFactory(binding, this.context));
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    }
}
