/*
 * Creates one SastraVideoPlayer for each platform view Flutter requests, passing along the plugin
 * binding, the stored context and the view id.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

import io.flutter.plugin.platform.PlatformViewFactory;

public final class VideoPlayerViewFactory extends PlatformViewFactory {

    private io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding;
    private Context context;

    public VideoPlayerViewFactory(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding, Context context) {
        // Creation arguments from Dart would be decoded with the standard codec.
        super(StandardMessageCodec.INSTANCE);

        this.binding = binding;
        this.context = context;
    }

    @Override
    public io.flutter.plugin.platform.PlatformView create(Context context, int viewId, Object args) {
        // Uses the context given to the factory rather than the context parameter, and does not
        // use args.
        return new SastraVideoPlayer(binding, this.context, viewId);
    }
}
