/*
 * Lazily builds and keeps one shared set of ExoPlayer download parts: an HTTP data source factory,
 * a database provider, a SimpleCache, a DownloadManager with three worker threads, and a download
 * notification helper. It also keeps a map of known downloads keyed by request id. Callers reach
 * everything through accessor, whose public getOrCreate methods build a part on the first call and
 * return that same instance after it. The cache reads the database provider without creating it,
 * and buildDownloadHelper reads the data source factory without creating it.
 * getOrCreateDownloadManager creates both first, so calling it early meets these preconditions.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.app.sastrafilm.sastra_film_mobile_app.R
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

/** A shared download manager instance and its arguments. */
object DownloadManagerProvider {
    private var downloadManager: DownloadManager?= null
    private var notificationHelper: DownloadNotificationHelper?= null
    private var notificationManager: NotificationManager?= null
    /**
     * Created on first use by getDownloads or putDownload. Keys are download.request.id strings.
     */
    private var downloads: HashMap<String, Download>?= null
    private const val channelId = "download_channel"
    private var dataSourceFactory: DefaultHttpDataSourceFactory?= null
    private var databaseProvider: DatabaseProvider?= null
    private var cache: SimpleCache?= null

    /**
     * The single accessor. All reads and writes of the fields above go through it.
     */
    val accessor: DownloadManagerAccessor = DownloadManagerAccessor()


    /**
     * Private getters and setters wrap the outer object's fields. The public methods add
     * create-if-null logic on top, so a field is only ever replaced while it is still null.
     */
    class DownloadManagerAccessor() {
        private fun setDataSourceFactory(dataSourceFactory: DefaultHttpDataSourceFactory) {
            this@DownloadManagerProvider
                .dataSourceFactory = dataSourceFactory
        }

        private fun setDatabaseProvider(databaseProvider: DatabaseProvider) {
            this@DownloadManagerProvider.databaseProvider = databaseProvider
        }

        private fun setCache(cache: SimpleCache) {
            this@DownloadManagerProvider.cache = cache
        }

        private fun setDownloadManager(downloadManager: DownloadManager) {
            this@DownloadManagerProvider.downloadManager = downloadManager
        }

        private fun setNotificationHelper(notificationHelper: DownloadNotificationHelper) {
            this@DownloadManagerProvider.notificationHelper = notificationHelper
        }

        private fun setNotificationManager(notificationManager: NotificationManager) {
            this@DownloadManagerProvider.notificationManager = notificationManager
        }


        private fun getDataSourceFactory(): DefaultHttpDataSourceFactory? {
            return this@DownloadManagerProvider.dataSourceFactory
        }

        // The user agent is built from the app_name string. Only the context from the first call
        // is used, and later contexts are ignored.
        fun getOrCreateDataSourceFactory(context: Context): DefaultHttpDataSourceFactory {
            if (getDataSourceFactory() == null) {
                setDataSourceFactory(
                    DefaultHttpDataSourceFactory(
                        Util.getUserAgent(
                            context,
                            context.getString(R.string.app_name)
                        )
                    )
                )
            }

            return getDataSourceFactory()!!
        }


        private fun getDatabaseProvider(): DatabaseProvider? {
            return this@DownloadManagerProvider.databaseProvider
        }

        // The same provider instance is passed to both the cache and the DownloadManager, so they
        // share one database.
        fun getOrCreateDatabaseProvider(context: Context): DatabaseProvider {
            if (getDatabaseProvider() == null) {
                setDatabaseProvider(
                    ExoDatabaseProvider(
                        context
                    )
                )
            }

            return getDatabaseProvider()!!
        }

        private fun getCache(): SimpleCache? {
            return this@DownloadManagerProvider.cache
        }

        // Precondition: the database provider must already exist, or the !! below throws.
        // NoOpCacheEvictor never evicts content to make room, so downloads stay on disk until they
        // are removed.
        fun getOrCreateCache(context: Context): SimpleCache {
            if (getCache() == null) {
                setCache(
                    SimpleCache(
                        getDownloadDirectory(context),
                        NoOpCacheEvictor(),
                        getDatabaseProvider()!!
                    )
                )
            }

            return getCache()!!
        }

        private fun getNotificationManager(): NotificationManager? {
            return this@DownloadManagerProvider.notificationManager
        }

        private fun getNotificationHelper(): DownloadNotificationHelper? {
            return this@DownloadManagerProvider.notificationHelper
        }

        // Never returns null. It returns the live map rather than a copy, so later putDownload and
        // removeDownload calls change what earlier callers hold.
        fun getDownloads(): HashMap<String, Download> {
            if (getDownloadsOrNull() == null) {
                setDownloads(HashMap())
            }
            return this@DownloadManagerProvider
                .downloads!!
        }

        private fun getDownloadsOrNull(): HashMap<String, Download>? {
            return this@DownloadManagerProvider.downloads
        }

        private fun setDownloads(downloads: HashMap<String, Download>) {
            this@DownloadManagerProvider.downloads = downloads
        }

        // A second call with the same id replaces the first entry. For example, id "42" reported
        // as downloading and then as completed leaves one entry holding the completed Download.
        fun putDownload(download: Download) {
            if (getDownloadsOrNull() == null) {
                setDownloads(HashMap())
            }
            getDownloadsOrNull()!![download.request.id] = download
        }

        // Does nothing if the map was never created or the id is absent.
        fun removeDownload(download: Download) {
            if (getDownloadsOrNull() != null) {
                getDownloadsOrNull()!!.remove(download.request.id)
            }
        }

        fun getChannelId(): String {
            return this@DownloadManagerProvider.channelId
        }


        // Prefers the app-specific external files directory. getExternalFilesDir returns null when
        // external storage is unavailable, and then the internal filesDir is used instead.
        fun getDownloadDirectory(context: Context): File {
            var downloadDirectory = context.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = context.filesDir
            }
            return downloadDirectory!!
        }


        // The constructor arguments are evaluated left to right. This creates the database
        // provider before getOrCreateCache reads it. The executor pool size and
        // setMaxParallelDownloads both use 3, and both are applied only when the manager is first
        // created.
        fun getOrCreateDownloadManager(context: Context): DownloadManager {
            if (this.getDownloadManager() == null) {
                setDownloadManager(
                    DownloadManager(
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

        fun getDownloadManager(): DownloadManager? {
            return this@DownloadManagerProvider.downloadManager

        }

        // Builds a new helper on every call. It depends on a data source factory already created
        // by getOrCreateDataSourceFactory or getOrCreateDownloadManager.
        fun buildDownloadHelper(context: Context, episodeUrl: String): DownloadHelper {
            return DownloadHelper.forMediaItem(
                context
                , MediaItem.fromUri(episodeUrl)
                , DefaultRenderersFactory(context)
                , getDataSourceFactory()!!
            )
        }

        // The channel is created only on API 26 and above, where notification channels exist, and
        // only the first time because the helper is cached afterwards. IMPORTANCE_NONE is used as
        // the channel importance.
        fun getOrCreateNotificationHelper(context: Context): DownloadNotificationHelper {
            if (getNotificationHelper() == null) {
                val notificationHelper: DownloadNotificationHelper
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
                    // The notification manager field is set only on this branch, so it stays null
                    // on older API levels.
                    setNotificationManager(systemService)
                    getNotificationManager()!!.createNotificationChannel(channel)
                    notificationHelper = DownloadNotificationHelper(
                        context,
                        getChannelId()
                    )
                } else {
                    notificationHelper = DownloadNotificationHelper(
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
