package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.google.android.exoplayer2.offline.Download as p
import com.google.android.exoplayer2.offline.DownloadHelper as t
import com.google.android.exoplayer2.offline.DownloadManager as v
import com.google.android.exoplayer2.util.Util as n0
import com.google.android.exoplayer2.DefaultRenderersFactory as l0
import com.google.android.exoplayer2.MediaItem as u0
import com.google.android.exoplayer2.database.DatabaseProvider as b_2
import com.google.android.exoplayer2.database.ExoDatabaseProvider as c_2
import com.app.sastrafilm.sastra_film_mobile_app.R
import com.google.android.exoplayer2.ui.DownloadNotificationHelper as j_2
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor as r
import com.google.android.exoplayer2.upstream.cache.SimpleCache as s
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory as x
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

/** A shared download manager instance and its arguments. */
object DownloadManagerProvider {
    /**
     * All state lives in this object, so every plugin instance in the process shares one manager,
     * one cache and one downloads map.
     */
    private var downloadManager: v?= null
    private var notificationHelper: j_2?= null
    private var notificationManager: NotificationManager?= null
    private var downloads: HashMap<String, p>?= null
    private const val channelId = "download_channel"
    private var dataSourceFactory: x?= null
    private var databaseProvider: b_2?= null
    private var cache: s?= null

    val accessor: DownloadManagerAccessor = DownloadManagerAccessor()


    class DownloadManagerAccessor() {
        private fun setDataSourceFactory(dataSourceFactory: x) {
            this@DownloadManagerProvider
                .dataSourceFactory = dataSourceFactory
        }

        private fun setDatabaseProvider(databaseProvider: b_2) {
            this@DownloadManagerProvider.databaseProvider = databaseProvider
        }

        private fun setCache(cache: s) {
            this@DownloadManagerProvider.cache = cache
        }

        private fun setDownloadManager(downloadManager: v) {
            this@DownloadManagerProvider.downloadManager = downloadManager
        }

        private fun setNotificationHelper(notificationHelper: j_2) {
            this@DownloadManagerProvider.notificationHelper = notificationHelper
        }

        private fun setNotificationManager(notificationManager: NotificationManager) {
            this@DownloadManagerProvider.notificationManager = notificationManager
        }


        private fun getDataSourceFactory(): x? {
            return this@DownloadManagerProvider.dataSourceFactory
        }

        fun getOrCreateDataSourceFactory(context: Context): x {
            if (getDataSourceFactory() == null) {
                setDataSourceFactory(
                    x(
                        n0.getUserAgent(
                            context,
                            context.getString(R.string.app_name)
                        )
                    )
                )
            }

            return getDataSourceFactory()!!
        }


        private fun getDatabaseProvider(): b_2? {
            return this@DownloadManagerProvider.databaseProvider
        }

        fun getOrCreateDatabaseProvider(context: Context): b_2 {
            if (getDatabaseProvider() == null) {
                setDatabaseProvider(
                    c_2(
                        context
                    )
                )
            }

            return getDatabaseProvider()!!
        }

        private fun getCache(): s? {
            return this@DownloadManagerProvider.cache
        }

        // Requires the database provider to exist already: getDatabaseProvider()!! throws if
        // getOrCreateDatabaseProvider has not run. getOrCreateDownloadManager meets this because
        // Kotlin evaluates its arguments left to right.
        fun getOrCreateCache(context: Context): s {
            if (getCache() == null) {
                setCache(
                    s(
                        getDownloadDirectory(context),
                        r(),
                        getDatabaseProvider()!!
                    )
                )
            }

            return getCache()!!
        }

        private fun getNotificationManager(): NotificationManager? {
            return this@DownloadManagerProvider.notificationManager
        }

        private fun getNotificationHelper(): j_2? {
            return this@DownloadManagerProvider.notificationHelper
        }

        // Creates the map lazily so callers never get null. The live map is returned, not a copy,
        // so changes made by callers affect the shared state.
        fun getDownloads(): HashMap<String, p> {
            if (getDownloadsOrNull() == null) {
                setDownloads(HashMap())
            }
            return this@DownloadManagerProvider
                .downloads!!
        }

        private fun getDownloadsOrNull(): HashMap<String, p>? {
            return this@DownloadManagerProvider.downloads
        }

        private fun setDownloads(downloads: HashMap<String, p>) {
            this@DownloadManagerProvider.downloads = downloads
        }

        fun putDownload(download: p) {
            if (getDownloadsOrNull() == null) {
                setDownloads(HashMap())
            }
            getDownloadsOrNull()!![download.request.id] = download
        }

        // Does nothing when no download was ever stored.
        fun removeDownload(download: p) {
            if (getDownloadsOrNull() != null) {
                getDownloadsOrNull()!!.remove(download.request.id)
            }
        }

        fun getChannelId(): String {
            return this@DownloadManagerProvider.channelId
        }


        // getExternalFilesDir returns null when shared storage is unavailable, and the
        // app-internal filesDir is used instead.
        fun getDownloadDirectory(context: Context): File {
            var downloadDirectory = context.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = context.filesDir
            }
            return downloadDirectory!!
        }


        // Created once. Later calls return the same instance regardless of the context passed.
        fun getOrCreateDownloadManager(context: Context): v {
            if (this.getDownloadManager() == null) {
                setDownloadManager(
                    v(
                        context,
                        getOrCreateDatabaseProvider(context),
                        getOrCreateCache(context),
                        getOrCreateDataSourceFactory(context),
                        Executors.newFixedThreadPool(3)
                    )
                )
                getDownloadManager()!!.setMaxParallelDownloads(3)
            }
            return getDownloadManager()!!
        }

        fun getDownloadManager(): v? {
            return this@DownloadManagerProvider.downloadManager

        }

        // Precondition: getOrCreateDataSourceFactory must have run, otherwise !! throws.
        // handleInitialize provides this through getOrCreateDownloadManager.
        fun buildDownloadHelper(context: Context, episodeUrl: String): t {
            return t.forMediaItem(
                context
                , u0.fromUri(episodeUrl)
                , l0(context)
                , getDataSourceFactory()!!
            )
        }

        fun getOrCreateNotificationHelper(context: Context): j_2 {
            if (getNotificationHelper() == null) {
                val notificationHelper: j_2
                // Notification channels exist only from API 26 (O), so older versions skip
                // creating one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel =
                        NotificationChannel(
                            getChannelId(),
                            getChannelId(),
                            NotificationManager.IMPORTANCE_NONE
                        ).apply {
                            lightColor = Color.GREEN
                            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        }
                    val systemService =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The manager is kept in the object only on API 26 and above, so
                    // getNotificationManager stays null on older versions.
                    setNotificationManager(systemService)
                    getNotificationManager()!!.createNotificationChannel(channel)
                    notificationHelper = j_2(
                        context,
                        getChannelId()
                    )
                } else {
                    notificationHelper = j_2(
                        context,
                        ""
                    )
                }

                setNotificationHelper(notificationHelper)
            }
            return getNotificationHelper()!!
        }

    }
}
