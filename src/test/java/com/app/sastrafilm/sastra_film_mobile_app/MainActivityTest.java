/*
 * Checks that starting MainActivity registers both player view factories and the download
 * manager's method and event channels, and that exactly one log entry appears under the generated
 * plugin registrant's tag.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersBothPlayerViewsAndTheDownloadManagerChannels() {
        // Building DartSide launches and sets up the activity, which is all these checks need.
        DartSide dart = new DartSide();
        assertNotNull(dart.engine.getPlatformViewRegistry().getFactory("SastraVideoPlayer"));
        assertNotNull(dart.engine.getPlatformViewRegistry().getFactory("SastraTrailerPlayer"));
        assertNotNull(dart.engine.getBinaryMessenger().getMethodCallHandler("SastraVideoDownloadManager_MethodChannel"));
        assertNotNull(dart.engine.getBinaryMessenger().getStreamHandler("SastraVideoDownloadManager_EventChannel"));
        assertTrue(ShadowLog.getLogsForTag("GeneratedPluginRegistrant").size() == 1);
    }
}
