/*
 * When attached to an engine, builds a VideoDownloadManager from the stored context and the engine
 * binding. The instance is not stored here, and detaching does nothing.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager;

import android.content.Context;
import android.util.Log;

public final class VideoDownloadManagerPlugin implements io.flutter.embedding.engine.plugins.FlutterPlugin {

    private final Context context;
    private final String tag;

    public VideoDownloadManagerPlugin(Context context) {
        super();

        this.context = context;
        this.tag = "SastraVideoDownloadManager";
    }

    @Override
    public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        Log.d(this.tag, "SastraVideoDownloadManager - onAttachedToEngine");

        // A new manager is built on every attach, so attaching to a second engine sets up a second
        // one.
        new VideoDownloadManager(this.context, binding);
    }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
    }
}
