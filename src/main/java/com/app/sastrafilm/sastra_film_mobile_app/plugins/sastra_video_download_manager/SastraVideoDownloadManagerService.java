/*
 * Runs the app's video downloads as an ExoPlayer DownloadService. The download manager and
 * notification helper come from a shared provider, and a platform scheduler is added on API 21 and
 * above.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager;

import android.app.Notification;

import com.app.sastrafilm.sastra_film_mobile_app.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

/**
 * A service that runs the video downloads.
 */
public final class SastraVideoDownloadManagerService extends DownloadService {

    public SastraVideoDownloadManagerService() {
        // Passes 1 as the id of the foreground notification this service shows while downloading.
        super(1);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // getOrCreate means the service and any other user of the provider share one manager.
        return DownloadManagerProvider.INSTANCE.getAccessor().getOrCreateDownloadManager(this);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        // The two nulls leave out a tap intent and a message, so the notification shows only the
        // icon and the progress of the given downloads.
        Notification notification = DownloadManagerProvider
                .INSTANCE
                .getAccessor().getOrCreateNotificationHelper(this)
                .buildProgressNotification(
                        this,
                        R.drawable.ic_stat_name,
                        null,
                        null,
                        downloads
                );
        return notification;
    }

    @Override
    protected Scheduler getScheduler() {
        // Below API 21 the method falls through to return null, and with no scheduler the service
        // is not restarted by the system when download requirements are met.
        if (Util.SDK_INT < 21) {
            // PlatformScheduler needs API level 21.
        } else {
            // The 1 is the job id given to the platform job scheduler.
            return new PlatformScheduler(this, 1);
        }
        return null;
    }
}
