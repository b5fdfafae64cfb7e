/*
 * Connects a Flutter method channel and event channel to the shared ExoPlayer DownloadManager.
 * Method calls are answered by sending add, stop-reason and remove commands to
 * SastraVideoDownloadManagerService, keyed by the string form of an integer episode id.
 * DownloadManager.Listener callbacks keep DownloadManagerProvider's map current and push the whole
 * map to Dart as onDownloadChanged events. A one-second timer repeats that push while downloads
 * are active and stops when the manager goes idle. The "initialize" call creates the manager and
 * registers this listener, and handleStart relies on it because building a download helper needs
 * the data source factory that initialization creates.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.offline.DownloadService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class VideoDownloadManager(
    private val context: Context,
    private val binding: io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
    ) :
    MethodChannel.MethodCallHandler, DownloadManager.Listener {
    /**
     * Timer period in milliseconds.
     */
    private val timerPeriod = 1000L
    private val tag = "FlutterSastraVideoDownloadManager"
    /**
     * The channel names must match the names used on the Dart side for messages to arrive.
     */
    private var methodChannel = MethodChannel(binding.binaryMessenger, "SastraVideoDownloadManager_MethodChannel")
    private var eventChannel = EventChannel(binding.binaryMessenger, "SastraVideoDownloadManager_EventChannel")
    private val eventHandler = DownloadEventStreamHandler(context)
    private var timer: Timer?= null
    /**
     * Stays null until handleInitialize runs. Its null check keeps this listener from being added
     * twice.
     */
    private var downloadManager: DownloadManager?= null

    /**
     * Holds at most one sink. Events are built only while a Dart listener is attached, and
     * otherwise they are dropped.
     */
    class DownloadEventStreamHandler(private val context: Context ): EventChannel.StreamHandler {

        /**
         * Entries are keyed by download.request.id, the same string id that DownloadManagerProvider uses
         * as its map key. Percent and bytes downloaded may be null.
         */
        private fun toMap(download: Download): HashMap<String, Any?> {
            return HashMap<String, Any?>().also {
                it["id"] = download.request.id
                it["state"] = download.state
                it["percentDownloaded"] = download.percentDownloaded?.toDouble()
                it["contentLength"] = download.contentLength.toDouble()
                it["bytesDownloaded"] = download.bytesDownloaded?.toDouble()
            }
        }

        /**
         * Set by onListen and cleared by onCancel.
         */
        private var eventSink: EventChannel.EventSink? = null

        /**
         * Flutter requires event sinks to be called on the platform main thread, so the send is
         * posted through runOnUiThread. The safe call inside the post covers a cancel that lands
         * before the post runs.
         */
        fun sendDownloadCompleted(download: Download) {
            if (eventSink != null) {
                val map = HashMap<String, Any?>().apply {
                    this["type"] = "onDownloadCompleted"
                    this["data"] = toMap(download)
                }
                (context as Activity?)?.runOnUiThread {
                    eventSink?.success(map)
                }
            }
        }

        /**
         * The list order follows HashMap iteration, not the order in which downloads were added.
         */
        fun sendDownloadChanged(downloads: HashMap<String, Download>) {
            if (eventSink != null) {
                val map = HashMap<String, Any?>().apply {
                    this["type"] = "onDownloadChanged"
                    this["data"] = arrayListOf<HashMap<String, Any?>>().apply {
                        downloads.forEach {
                            this.add(toMap(it.value))
                        }
                    }
                }
                (context as Activity?)?.runOnUiThread {
                    eventSink?.success(map)
                }
            }
        }

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
    }

    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(eventHandler)
    }

    /**
     * A download in state 5 (removing) is not stored again, so a late change callback cannot bring
     * back an entry that onDownloadRemoved drops. Completion sends its own event before the full
     * list.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
        Log.d(tag, "onDownloadChanged")
        // 5: removing
        if (download.state != Download.STATE_REMOVING) {
            DownloadManagerProvider
                .accessor
                .putDownload(download)

            // Only a completed state gets its own event, and that event is sent before the full
            // list.
            when(download.state) {
                // 3: completed
                Download.STATE_COMPLETED -> {
                    eventHandler.sendDownloadCompleted(download)
                }
            }

            eventHandler.sendDownloadChanged(DownloadManagerProvider.accessor.getDownloads())

            // This call does nothing if the timer is already running.
            startTimer()
        }
    }

    /**
     * The initial delay is 0, so the first push happens at once and then every 1000 ms on the
     * Timer's background thread.
     */
    private fun startTimer() {
        if (timer == null) {
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    val downloads = DownloadManagerProvider.accessor.getDownloads()
                    eventHandler.sendDownloadChanged(downloads)
                }
            }, 0, timerPeriod)
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again. Clearing the field lets the next
     * startTimer create a fresh one.
     */
    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
            timer = null
        }
    }

    /**
     * Pushes the remaining list at once and leaves the timer alone. The timer itself is stopped by
     * onIdle.
     */
    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        Log.d(tag, "onDownloadRemoved")
        DownloadManagerProvider
            .accessor
            .removeDownload(download)


        val downloads = DownloadManagerProvider.accessor.getDownloads()

        eventHandler.sendDownloadChanged(downloads)
    }

    /**
     * Sends one final snapshot before polling stops, so Dart sees the settled states.
     */
    override fun onIdle(downloadManager: DownloadManager) {
        Log.d(tag, "onIdle")

        val downloads = DownloadManagerProvider.accessor.getDownloads()

        eventHandler.sendDownloadChanged(downloads)

        stopTimer()
    }

    /**
     * Loads every persisted download into the shared map when the manager starts, and `use` closes
     * the cursor afterwards.
     */
    override fun onInitialized(downloadManager: DownloadManager) {
        Log.d(tag, "onInitialized")
        downloadManager.downloadIndex.getDownloads().use {
            while (it!!.moveToNext()) {
                val download = it.download
                // 0: queued
                if (download.state == Download.STATE_QUEUED) {
                    val contentId = download.request.id
                    DownloadService.sendSetStopReason(context, SastraVideoDownloadManagerService::class.java
                        , contentId
                        , Download.STOP_REASON_NONE
                        , false)
                }
                DownloadManagerProvider
                    .accessor
                    .putDownload(download)
            }
        }

        val downloads = DownloadManagerProvider.accessor.getDownloads()

        eventHandler.sendDownloadChanged(downloads)

        // The timer starts even when nothing is downloading. It stops at the next onIdle.
        startTimer()
    }

    /**
     * Method names not listed here get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> handleStart(call, result)
            "pause" -> handlePause(call, result)
            "resume" -> handleResume(call, result)
            "remove" -> handleRemove(call, result)
            "getDownloadsFolderSize" -> handleGetDownloadsFolderSize(call, result)
            "initialize" -> handleInitialize(call, result)
            "removeAll" -> handleRemoveAll(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Always replies true. The command is sent only when the map holds something, and the actual
     * removals are reported later through onDownloadRemoved.
     */
    private fun handleRemoveAll(call: MethodCall, result: MethodChannel.Result) {
        try {
            var isSuccess = true
            if (DownloadManagerProvider.accessor.getDownloads().size > 0) {
                DownloadService.sendRemoveAllDownloads(context,
                    SastraVideoDownloadManagerService::class.java, false)
            }

            result.success(isSuccess)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Repeated calls reply true without creating a second manager or adding the listener again.
     */
    private fun handleInitialize(call: MethodCall, result: MethodChannel.Result) {
        try {
            if (downloadManager == null) {
                downloadManager = DownloadManagerProvider.accessor.getOrCreateDownloadManager(context)
                downloadManager!!.addListener(this)
            }

            result.success(true)
        } catch (e: Exception) {
            Log.d(tag, e.toString())
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Adds up file lengths recursively and returns 0.0 for a missing directory. For example, a
     * 100-byte file plus a subfolder holding a 50-byte file gives 150.0.
     */
    private fun folderSize(directory: File): Double {
        var length = 0.0
        if (directory.exists()) {
            for (file in directory.listFiles()!!) {
                length += if (file.isDirectory) folderSize(file) else file.length().toDouble()
            }
        }
        return length
    }

    private fun handleGetDownloadsFolderSize(call: MethodCall, result: MethodChannel.Result) {
        try {
            val folderSize = folderSize(DownloadManagerProvider.accessor.getDownloadDirectory(context))
            result.success(folderSize)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The argument is a bare Int, and its string form (7 becomes "7") is the map key. The reply is
     * true even when the id is unknown and no command is sent.
     */
    private fun handleRemove(call: MethodCall, result: MethodChannel.Result) {
        try {
            val contentId = call.arguments as Int
            var isSuccess = true
            if (DownloadManagerProvider.accessor.getDownloads().containsKey(contentId.toString())) {
                DownloadService.sendRemoveDownload(context, SastraVideoDownloadManagerService::class.java, contentId.toString(), false)
            }
            result.success(isSuccess)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Clears the stop reason with STOP_REASON_NONE. Like remove, it replies true whether or not
     * the id is tracked.
     */
    private fun handleResume(call: MethodCall, result: MethodChannel.Result) {
        try {
            val contentId = call.arguments as Int
            var isSuccess = true
            if (DownloadManagerProvider.accessor.getDownloads().containsKey(contentId.toString())) {
                DownloadService.sendSetStopReason(context,
                    SastraVideoDownloadManagerService::class.java,
                    contentId.toString(),
                    Download.STOP_REASON_NONE, false)
            }
            result.success(isSuccess)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * Unlike resume and remove, this replies false when the id is not tracked. Stop reason 1 is
     * sent in place of resume's STOP_REASON_NONE.
     */
    private fun handlePause(call: MethodCall, result: MethodChannel.Result) {
        try {
            val contentId = call.arguments as Int
            var isSuccess = false
            if (DownloadManagerProvider.accessor.getDownloads().containsKey(contentId.toString())) {
                DownloadService.sendSetStopReason(context,
                    SastraVideoDownloadManagerService::class.java,
                    contentId.toString(), 1, false)
                isSuccess = true
            }
            result.success(isSuccess)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    /**
     * The argument is a map holding episodeUrl and episodeId. An id already in the map replies
     * true without a new request. Otherwise the reply is deferred to one of the prepare callbacks
     * below.
     */
    private fun handleStart(call: MethodCall, result: MethodChannel.Result) {
        try {
            val startBody = call.arguments as java.util.HashMap<String, Any?>
            val episodeUrl = startBody["episodeUrl"] as String
            val episodeId = startBody["episodeId"] as Int

            if (DownloadManagerProvider.accessor.getDownloads().containsKey(episodeId.toString())) {
                result.success(true)
            } else {
                val downloadHelper = DownloadManagerProvider.accessor.buildDownloadHelper(context, episodeUrl)

                downloadHelper.prepare(object: DownloadHelper.Callback {
                    // Releases the helper and replies with the error code "cannot download" and
                    // the exception text.
                    override fun onPrepareError(helper: DownloadHelper, e: IOException?) {
                        Log.d(tag, e.toString())
                        helper.release()
                        result.error("cannot download", e.toString(), null)
                    }

                    override fun onPrepared(helper: DownloadHelper?) {
                        // The request id is set to the episode id string, so it matches the map
                        // key used by the pause, resume and remove handlers. The custom data is
                        // the URL's UTF-8 bytes.
                        val download = helper!!.getDownloadRequest(Util.getUtf8Bytes(episodeUrl)).copyWithId(episodeId.toString())

                        DownloadService.sendAddDownload(
                            context,
                            SastraVideoDownloadManagerService::class.java, download, false
                        )

                        // The helper is released only after the request has been built from it.
                        helper.release()

                        result.success(true)
                    }

                })
            }
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }
}
