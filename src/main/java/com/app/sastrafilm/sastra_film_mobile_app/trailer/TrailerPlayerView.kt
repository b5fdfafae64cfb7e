/*
 * Embeds an ExoPlayer view in Flutter to play an HLS trailer, driven by a method channel and
 * reporting state over an event channel, both unique to this view. Flutter must send "initialize"
 * with a map holding "url" before "play", "pause" or "seekTo", because those dereference the
 * player with `!!`. Player callbacks start and stop two one-second timers: one emits "buffering"
 * events while the player buffers, the other emits "playing" events with the current position
 * while it plays. Every event goes through TrailerEventHandler, which posts it to the Activity's
 * UI thread. The "dispose" call releases the player and cancels both timers.
 */
package com.app.sastrafilm.sastra_film_mobile_app.trailer

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import com.app.sastrafilm.sastra_film_mobile_app.R
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.DownloadManagerProvider
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

class TrailerPlayerView(
    private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
    private val context: Context,
    private val viewId: Int
) : PlatformView, MethodChannel.MethodCallHandler, Player.EventListener {

    private val logTag = "FlutterSastraTrailerPlayer"
    /**
     * The constructor casts the context to Activity, so building this view with a non-Activity
     * context throws a ClassCastException; later UI-thread posting relies on the same cast.
     */
    private val rootView = LayoutInflater.from(context as Activity)
        .inflate(R.layout.sastra_film_video_player, null)
    /**
     * Channel names end in the view id so each embedded player has its own channels; for view 3
     * the Dart side must open "SastraTrailerPlayer_MethodChannel_3" and
     * "SastraTrailerPlayer_EventChannel_3".
     */
    private val methodChannel: MethodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "SastraTrailerPlayer_MethodChannel_$viewId")
    private val eventChannel: EventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "SastraTrailerPlayer_EventChannel_$viewId")
    private val eventHandler = TrailerEventHandler(context)
    private val playerView = rootView.findViewById<PlayerView>(R.id.sastra_video_player_playerview)

    /**
     * The player and its track selector are null until "initialize" runs, and become null again
     * after "dispose".
     */
    private var player: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var progressTimer: Timer? = null
    private var bufferingTimer: Timer? = null
    private var selectedTrack: String? = null

    /**
     * Handlers are registered at construction so Flutter can send calls and start listening as
     * soon as the view exists.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(eventHandler)
    }

    override fun getView(): View {
        return rootView
    }

    /**
     * This PlatformView callback does nothing; the player is released only by the "dispose" method
     * call.
     */
    override fun dispose() {}

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any method name outside these five gets notImplemented, so the Dart side receives a
        // MissingPluginException.
        when (call.method) {
            "initialize" -> initializePlayer(call, result)
            "play" -> playVideo(call, result)
            "pause" -> pausePlayer(call, result)
            "seekTo" -> seekPlayer(call, result)
            "dispose" -> disposePlayer(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Each event is a map with a "type" string and a "values" map; events are sent only while
     * Flutter has an active listener.
     */
    class TrailerEventHandler(private val context: Context) : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
            this.eventSink = eventSink
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        fun sendBuffering() {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val event = HashMap<String, Any>()
                    event["type"] = "buffering"
                    event["values"] = HashMap<String, Any>()
                    eventSink?.success(event)
                }
            }
        }

        /**
         * Duration comes from ExoPlayer in milliseconds and is narrowed to Int; videoFormat must
         * be non-null, meaning a video track has been selected.
         */
        fun sendInitialized(player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val duration: Int = player.duration.toInt()

                    // Dividing the Int width by a Double height yields a Double, so 1920x1080
                    // gives about 1.778 rather than 1.
                    val videoAspectRatio = player.videoFormat!!.width / player.videoFormat!!.height.toDouble()

                    val event = HashMap<String, Any>()
                    event["type"] = "initialized"
                    val valuesJSON = HashMap<String, Any>()
                    valuesJSON["duration"] = duration
                    valuesJSON["aspectRatio"] = videoAspectRatio
                    event["values"] = valuesJSON

                    eventSink?.success(event)
                }
            }
        }

        fun sendCompleted() {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val event = HashMap<String, Any>()
                    event["type"] = "completed"
                    event["values"] = HashMap<String, Any>()
                    eventSink?.success(event)
                }
            }
        }

        fun sendPlaying(isPlaying: Boolean, player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val event = HashMap<String, Any>()
                    event["type"] = "playing"
                    val valuesJSON = HashMap<String, Any>()
                    valuesJSON["isPlaying"] = isPlaying
                    valuesJSON["currentPosition"] = player.currentPosition.toInt()
                    event["values"] = valuesJSON

                    eventSink?.success(event)
                }
            }
        }
    }

    // Playback states: 2 = buffering, 3 = ready, 4 = ended
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering stops the buffering timer, so "buffering" events end once
        // the player is ready, ended or idle.
        if (playbackState == Player.STATE_BUFFERING) {
            startBufferingTimer()
        } else {
            cancelBufferingTimer()
        }
        if (playbackState == Player.STATE_ENDED) {
            eventHandler.sendCompleted()
        } else if (playbackState == Player.STATE_READY) {
            // The preferred text language is reapplied each time the player reaches READY. READY
            // recurs after buffering or seeking, so Flutter can receive "initialized" more than
            // once.
            val parametersBuilder = trackSelector!!.buildUponParameters()
            parametersBuilder.setPreferredTextLanguage(selectedTrack)
            trackSelector!!.setParameters(parametersBuilder)
            (context as Activity).runOnUiThread {
                eventHandler.sendInitialized(
                    player!!
                )
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // The progress timer fires at once and then every second while playing. When playback
        // stops, the timer is cancelled and one final "playing" event with isPlaying false carries
        // the position where it stopped.
        if (isPlaying) {
            startProgressTimer()
        } else {
            cancelProgressTimer()
            eventHandler.sendPlaying(isPlaying, player!!)
        }
    }

    private fun pausePlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            player!!.pause()
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The argument is a start time in whole seconds, so 12 seeks to 12000 ms before playing and 0
     * resumes from the current position. A null argument passes the != 0 check, fails at `!!`, and
     * is reported as an error.
     */
    private fun playVideo(call: MethodCall, result: MethodChannel.Result) {
        try {
            val seekTime = call.arguments as Int?
            if (seekTime != 0) {
                player!!.seekTo((seekTime!! * 1000).toLong())
            }
            player!!.play()
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The argument is a Double in milliseconds, and its fraction is dropped, so 4500.7 seeks to
     * 4500. The work is posted to the UI thread, so success is returned before the seek runs, and
     * exceptions inside the posted block escape this try.
     */
    private fun seekPlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            (context as Activity).runOnUiThread {
                val position = call.arguments as Double?
                player!!.seekTo(position!!.toLong())
                eventHandler.sendPlaying(false, player!!)
            }
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Success is returned as soon as cleanup is posted; the release and timer cancellation run
     * later on the UI thread.
     */
    private fun disposePlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            (context as Activity).runOnUiThread {
                if (player != null) {
                    player!!.release();
                    player = null
                }
                trackSelector = null
                cancelProgressTimer()
                cancelBufferingTimer()
            }
            Log.d(logTag, "dispose success")
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun initializePlayer(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag, "initialize")
        try {
            // Only the "url" entry is read; any non-String or missing value throws and is returned
            // as an error.
            val arg = call.arguments as HashMap<*, *>

                val url = arg["url"] as String
                Log.d(logTag, "play online")

                val mediaItem: MediaItem =
                    MediaItem.fromUri(Uri.parse(url))
                // The HLS source reads its data through the factory obtained from
                // DownloadManagerProvider for this context.
                val factory =
                    HlsMediaSource.Factory(DownloadManagerProvider.accessor.getOrCreateDataSourceFactory(context))
                val hlsMediaSource: HlsMediaSource = factory.createMediaSource(mediaItem)

                trackSelector = DefaultTrackSelector(context)
                player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector!!).build()
                player!!.setMediaSource(hlsMediaSource)
                // Registering this view as listener makes the playback-state and is-playing
                // callbacks above fire.
                player!!.addListener(this)
                player!!.prepare()

            // Attaching the player to the inflated PlayerView is what renders the video.
            playerView.setPlayer(player)
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun startProgressTimer() {
        // The null check stops a second timer from starting; TimerTask runs on a background
        // thread, so sendPlaying posts to the UI thread. The `player?.let` skips a tick that lands
        // after dispose.
        if (progressTimer == null) {
            progressTimer = Timer()
            progressTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    player?.let { eventHandler.sendPlaying(true, it) }
                }
            }, 0, 1000)
        }
    }

    private fun cancelProgressTimer() {
        // A cancelled Timer cannot be rescheduled, so the field is cleared to let
        // startProgressTimer create a new one.
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer!!.purge()
            progressTimer = null
        }
    }

    private fun startBufferingTimer() {
        // Uses the same single-instance guard as the progress timer and emits "buffering"
        // immediately and then once per second.
        if (bufferingTimer == null) {
            bufferingTimer = Timer()
            bufferingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    eventHandler.sendBuffering()
                }
            }, 0, 1000)
        }
    }

    private fun cancelBufferingTimer() {
        // Clearing the field lets the next buffering state start a fresh timer.
        if (bufferingTimer != null) {
            bufferingTimer!!.cancel()
            bufferingTimer!!.purge()
            bufferingTimer = null
        }
    }
}
