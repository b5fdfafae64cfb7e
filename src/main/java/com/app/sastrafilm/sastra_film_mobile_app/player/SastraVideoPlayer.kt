/*
 * Hosts an HLS video player inside a Flutter platform view and drives it from Dart over a per-view
 * method channel, reporting progress back over a matching event channel. Dart is expected to call
 * initialize first, which builds the player and its track selector; play, pause, setSubtitle and
 * seekTo then dereference them. Player callbacks feed PlayerEventHandler, which wraps every event
 * as a map with "type" and "values" keys and posts it on the UI thread. While playing or
 * buffering, two one-second timers repeat the latest position to Dart. Subtitle cues are
 * intercepted and repositioned using the stored style before they reach the view.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player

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
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * The host context is cast to Activity in several places, so the view must be created with an
 * Activity context or construction and UI posting throw ClassCastException.
 */
class SastraVideoPlayer(
    private val binding: FlutterPlugin.FlutterPluginBinding,
    private val context: Context,
    private val id: Int,
) : PlatformView, MethodCallHandler, Player.EventListener, TextOutput {
    private val logTag = "FlutterSastraVideoPlayer"
    /**
     * Declared before the init block, so the layout is already inflated when init looks up the
     * PlayerView inside it.
     */
    private val view: View = LayoutInflater.from(context as Activity).inflate(
        R.layout.sastra_film_video_player, null
    )
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    private val eventHandler: PlayerEventHandler
    /**
     * Holds percentages of the view; "top" is turned into a cue line fraction in onCues, so 90.0
     * places subtitles at 0.9 of the height.
     */
    private var subtitleStyle = HashMap<String, Any?>()
    private val playerView: PlayerView
    /**
     * Kept so the preferred text language can be applied again each time the player reaches
     * STATE_READY.
     */
    private var subtitleLanguage: String? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var player: SimpleExoPlayer? = null
    private var playingTimer: Timer? = null
    private var bufferingTimer: Timer? = null
    /**
     * Null until the first STATE_READY, then reused as a cache, so later ready events send the
     * same list.
     */
    private var subtitles: ArrayList<HashMap<String, Any?>>? = null
    override fun getView(): View {
        return view
    }

    override fun dispose() {
    }

    /**
     * The release runs inside runOnUiThread, while result.success is returned right after the
     * post; clearing player afterwards makes the timer tasks' player?.let checks skip sending.
     */
    fun dispose2(call: MethodCall, result: Result) {
        try {
            (context as Activity).runOnUiThread {
                player?.release()
                player = null

                trackSelector = null

                cancelPlayingTimer()
                cancelBufferingTimer()
            }

            Log.d(logTag, "dispose success")

            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> initialize(call, result)
            "play" -> play(call, result)
            "pause" -> pause(call, result)
            "setSubtitle" -> setSubtitle(call, result)
            "setSubtitleStyle" -> setSubtitleStyle(call, result)
            "seekTo" -> seekTo(call, result)
            "dispose" -> dispose2(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Arguments must hold episodeId as Int, episodeUrl as String and isOffline as Boolean; a
     * missing or wrongly typed value throws and is reported through result.error with the
     * exception text.
     */
    private fun initialize(call: MethodCall, result: Result) {
        Log.d(logTag, "initialize")
        try {
            val arguments = call.arguments as HashMap<String, Any>
            val episodeId = arguments["episodeId"] as Int
            val episodeUrl = arguments["episodeUrl"] as String
            val isOffline = arguments["isOffline"] as Boolean

            val source = if (isOffline) {
                Log.d(logTag, "play offline")

                val downloadManager = DownloadManagerProvider

                val items = downloadManager.accessor.getDownloads()
                // Downloads are keyed by the episode id as a string, so episode 42 is looked up as
                // "42"; a missing entry throws and ends in result.error.
                val mediaItem = items!!["$episodeId"]!!.request.toMediaItem()

                val cacheDataSourceFactory = CacheDataSource.Factory()
                cacheDataSourceFactory.setCache(downloadManager.accessor.getOrCreateCache(context))
                cacheDataSourceFactory.setUpstreamDataSourceFactory(downloadManager.accessor.getOrCreateDataSourceFactory(context))
                // A null write sink makes the cache read-only for playback, so data fetched from
                // upstream is not written back into the download cache.
                cacheDataSourceFactory.setCacheWriteDataSinkFactory(null)

                HlsMediaSource.Factory(cacheDataSourceFactory).createMediaSource(mediaItem)
            } else {
                Log.d(logTag, "play online")
                val mediaItem = MediaItem.fromUri(Uri.parse(episodeUrl))
                HlsMediaSource.Factory(DownloadManagerProvider.accessor.getOrCreateDataSourceFactory(context)).createMediaSource(mediaItem)
            }

            // Kept in a field so setSubtitle, onPlaybackStateChanged and buildSubtitleList can
            // change and read track parameters later.
            trackSelector = DefaultTrackSelector(context)

            val playerBuilder = SimpleExoPlayer.Builder(context)
            playerBuilder.setTrackSelector(trackSelector!!)

            player = playerBuilder.build()
            // Registers this class for state and isPlaying callbacks and for cues; prepare runs
            // last, after the source and listeners are set.
            player?.addListener(this)
            player?.setMediaSource(source)
            player?.addTextOutput(this)
            player?.prepare()

            playerView.player = player

            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun pause(call: MethodCall, result: Result) {
        try {
            player!!.pause()

            result.success(true)
        } catch (e: java.lang.Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The argument is taken as whole seconds and multiplied by 1000, so 75 seeks to 75000 ms; 0
     * skips the seek and resumes from the current position.
     */
    private fun play(call: MethodCall, result: Result) {
        try {
            val position = call.arguments as Int
            if (position != 0)
                player!!.seekTo((position * 1000).toLong())

            player!!.play()

            result.success(true)
        } catch (e: java.lang.Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun setSubtitle(call: MethodCall, result: Result) {
        try {
            // A null argument clears the language preference; the value is also stored for
            // reapplying when the player is next ready.
            subtitleLanguage = call.arguments as String?

            val parameters = trackSelector!!.buildUponParameters()
            parameters.setPreferredTextLanguage(subtitleLanguage)
            trackSelector!!.setParameters(parameters)

            result.success(true)
        } catch (e: java.lang.Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun setSubtitleStyle(call: MethodCall, result: Result) {
        try {
            val style = call.arguments as HashMap<String, Any?>
            val top = style["top"] as Double?
            val width = style["width"] as Double?

            subtitleStyle = HashMap()
            subtitleStyle["top"] = top ?: 90.0
            subtitleStyle["width"] = width ?: 90.0

            Log.d(logTag, playerView.subtitleView.toString())

            result.success(true)
        } catch (e: java.lang.Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Unlike play, the argument is passed straight to seekTo as milliseconds, so 75000.0 seeks to
     * 75 s; a playing=false event then reports the new position.
     */
    private fun seekTo(call: MethodCall, result: Result) {
        try {
            (context as Activity).runOnUiThread {
                val position = call.arguments as Double
                player!!.seekTo(position.toLong())
                eventHandler.sendPlaying(false, player!!)
            }

            result.success(true)
        } catch (e: java.lang.Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The first entry is always an "Off" choice with a null label; after it, each format that has
     * a language in the renderer's track groups becomes a label/language map.
     */
    private fun buildSubtitleList(): ArrayList<HashMap<String, Any?>> {
        if (subtitles == null) {
            subtitles = arrayListOf()

            val data = HashMap<String, Any?>()
            data["label"] = null
            data["language"] = "Off"
            subtitles!!.add(data)

            Log.d(logTag, "getAvailableSubtitles")
            // If no track mapping exists yet, the block is skipped and the cached list keeps only
            // the "Off" entry.
            trackSelector!!.currentMappedTrackInfo?.apply {
                // Renderer index holding the subtitle tracks
                val rendererIndex = 2
                val trackGroups = this.getTrackGroups(rendererIndex)
                for (i in 0 until trackGroups.length) {
                    val group = trackGroups.get(i)
                    for (j in 0 until group.length) {
                        val format = group.getFormat(j)
                        if (format.language != null) {
                            val data = HashMap<String, Any?>()
                            data["label"] = format.label
                            data["language"] = format.language
                            Log.d(logTag, data.toString())
                            subtitles!!.add(data)
                        }
                    }
                }
            }
        }

        return subtitles!!
    }

    /**
     * Every state other than buffering stops the buffering timer and sends one final update with
     * isBuffering false and the buffered position.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_BUFFERING)
            startBufferingTimer()
        else {
            cancelBufferingTimer()
            eventHandler.sendBufferingUpdate(false, player!!)
        }

        if (playbackState == Player.STATE_ENDED)
            eventHandler.sendCompleted()
        else if (playbackState == Player.STATE_READY) {
            // Reapplies the stored subtitle language on each ready state, then sends an
            // initialized event with duration, subtitles and aspect ratio.
            val parameters = trackSelector!!.buildUponParameters()
            parameters.setPreferredTextLanguage(subtitleLanguage)
            trackSelector!!.setParameters(parameters)

            (context as Activity).runOnUiThread {
                eventHandler.sendInitialized(buildSubtitleList(), player!!)
            }
        }
    }

    /**
     * While playing, the timer repeats position updates; on stop, one final playing=false event
     * carries the position where playback halted.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying)
            startPlayingTimer()
        else {
            cancelPlayingTimer()
            eventHandler.sendPlaying(isPlaying, player!!)
        }
    }

    /**
     * The null check keeps a second call from starting another timer; the task runs at once and
     * then every 1000 ms on the Timer's own thread.
     */
    private fun startPlayingTimer() {
        if (playingTimer == null) {
            playingTimer = Timer()
            playingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    player?.let { eventHandler.sendPlaying(true, it) }
                }
            }, 0, 1000)
        }
    }

    /**
     * Same pattern as the playing timer: one timer at most, first update at once, then every 1000
     * ms while buffering lasts.
     */
    private fun startBufferingTimer() {
        if (bufferingTimer == null) {
            bufferingTimer = Timer()
            bufferingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    player?.let { eventHandler.sendBufferingUpdate(true, it) }
                }
            }, 0, 1000)
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is cleared and the next
     * start creates a new Timer.
     */
    private fun cancelPlayingTimer() {
        if (playingTimer != null) {
            playingTimer!!.cancel()
            playingTimer!!.purge()

            playingTimer = null
        }
    }

    private fun cancelBufferingTimer() {
        if (bufferingTimer != null) {
            bufferingTimer!!.cancel()
            bufferingTimer!!.purge()

            bufferingTimer = null
        }
    }

    /**
     * Each cue is rebuilt with an unset line anchor and its line set to top/100 as a fraction;
     * with top 90.0 the line becomes 0.9, and the rewritten list goes to the subtitle view.
     */
    override fun onCues(cues: MutableList<Cue>) {
        Log.d(logTag, "-- onCues")
        if (cues.isNotEmpty()) {
            // Place each cue at the configured vertical position (percent of the view)
            val top = subtitleStyle["top"] as Double
            for (cue in cues) {
                val cueBuilder = cue.buildUpon()
                cueBuilder.setLineAnchor(Cue.TYPE_UNSET)
                cueBuilder.setLine(top.toFloat() / 100.0f, Cue.LINE_TYPE_FRACTION)
                val newCue = cueBuilder.build()
                cues[cues.indexOf(cue)] = newCue
            }
            playerView.subtitleView!!.onCues(cues)
        }
    }

    /**
     * Bridges player events to Dart; each send does nothing until Dart listens and stops after
     * onCancel clears the sink.
     */
    class PlayerEventHandler(private val context: Context) : EventChannel.StreamHandler {
        private var eventSink: EventSink? = null

        override fun onListen(arguments: Any?, events: EventSink) {
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        /**
         * Positions are sent as Int milliseconds; the player is read inside the posted block, so
         * values are taken when the UI thread runs it.
         */
        fun sendBufferingUpdate(isBuffering: Boolean, player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val data = HashMap<String, Any>()
                    data["type"] = "buffering"
                    val values = HashMap<String, Any>()
                    values["isBuffering"] = isBuffering
                    values["bufferedPosition"] = player.bufferedPosition.toInt()
                    data["values"] = values
                    eventSink?.success(data)
                }
            }
        }

        fun sendCompleted() {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val data = HashMap<String, Any>()
                    data["type"] = "completed"
                    data["values"] = HashMap<String, Any>()
                    eventSink?.success(data)
                }
            }
        }

        /**
         * The aspect ratio is width divided by height as a double, so a 1920x1080 format gives
         * about 1.778; videoFormat must already be known or the !! throws.
         */
        fun sendInitialized(subtitles: ArrayList<HashMap<String, Any?>>, player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val duration = player.duration.toInt()
                    val format = player.videoFormat!!
                    val ratio = format.width.toDouble() / format.height

                    val data = HashMap<String, Any>()
                    data["type"] = "initialized"
                    val values = HashMap<String, Any>()
                    values["duration"] = duration
                    values["subtitles"] = subtitles
                    values["aspectRatio"] = ratio
                    data["values"] = values
                    eventSink?.success(data)
                }
            }
        }

        /**
         * Sends isPlaying with current and buffered position in milliseconds, both cut down to
         * Int.
         */
        fun sendPlaying(isPlaying: Boolean, player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val data = HashMap<String, Any>()
                    data["type"] = "playing"
                    val values = HashMap<String, Any>()
                    values["isPlaying"] = isPlaying
                    values["currentPosition"] = player.currentPosition.toInt()
                    values["bufferedPosition"] = player.bufferedPosition.toInt()
                    data["values"] = values
                    eventSink?.success(data)
                }
            }
        }
    }

    init {
        // The view id is added to both channel names so several player views can each talk to Dart
        // over their own pair of channels.
        methodChannel = MethodChannel(binding.binaryMessenger, "SastraVideoPlayer_MethodChannel_$id")
        eventChannel = EventChannel(binding.binaryMessenger, "SastraVideoPlayer_EventChannel_$id")
        eventHandler = PlayerEventHandler(context)

        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(eventHandler)

        playerView = view.findViewById(R.id.sastra_video_player_playerview)

        // Defaults match the fallbacks in setSubtitleStyle, so onCues always finds a "top" value
        // even before Dart sets a style.
        subtitleStyle["top"] = 90.0
        subtitleStyle["width"] = 90.0
    }
}
