/*
 * Runs the download feature end to end in one Robolectric test. A local HLS server feeds the
 * downloads, the app's method channel is called as Dart would call it, and every intent the app
 * sends is replayed into one service controller. The jobs share state through fields: storedIntent
 * is captured at startup and used to create the service, startId rises with each command, and
 * media is swapped for a fresh server near the end. Results are checked through reply outcomes,
 * download events, the provider's downloads map and the files on disk.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.DownloadManagerProvider;
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.SastraVideoDownloadManagerService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download manager through MainActivity: the test plays the Dart side and drives the download
 * service with the intents the app sends, in the order sent. The manager, cache, database and
 * downloads map live for the whole process, so the jobs run in order in one test, each failure
 * naming its job. Download "9" is stored in the index before initialize; "42" is started.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String CHANNEL = "SastraVideoDownloadManager_MethodChannel";
    private final DartSide dart = new DartSide();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in removeAll after offlinePlay closes the first server, so stopServers closes the
     * newer one.
     */
    private TestMedia media;
    /** Serves "9" under other addresses than "42", so the two don't share cache entries. */
    private TestMedia storedMedia;
    /**
     * Created once in start and reused for every later command, so one service instance keeps its
     * state across jobs.
     */
    private ServiceController<SastraVideoDownloadManagerService> service;
    /**
     * Each startCommand gets a fresh, increasing id, as Android would give.
     */
    private int startId;
    private Intent storedIntent;

    @After
    public void stopServers() {
        media.close();
        storedMedia.close();
    }

    @Test
    public void downloadsPausesPlaysOfflineAndRemovesEpisodes() throws Exception {
        media = new TestMedia();
        storedMedia = new TestMedia();
        TestMedia.installVideoDecoder(); // before anything reads the codec list, which Android keeps
        // Writes a queued download straight into ExoPlayer's database for this app, so initialize
        // finds it without any start call.
        job("stored downloads (index)", () -> new DefaultDownloadIndex(new ExoDatabaseProvider(app)).putDownload(
                new Download(new DownloadRequest.Builder("9", Uri.parse(storedMedia.url("master.m3u8")))
                        .setMimeType(MimeTypes.APPLICATION_M3U8).build(),
                        Download.STATE_QUEUED, 0, 0, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE)));
        // The jobs must run in this order, because each one builds on the service, downloads and
        // listeners left by the one before.
        job("initialize", this::initialize);
        job("stored downloads", this::storedDownloadComesBack);
        job("start", this::start);
        job("service", this::serviceRunsInForeground);
        job("pause", this::pause);
        job("resume", this::resumeCompletes);
        // Once the service runs, the stored download "9" completes on its own from storedMedia.
        job("stored downloads (started again)", () ->
                DartSide.await(() -> downloads().get("9").state == Download.STATE_COMPLETED));
        job("start again", this::startAgain);
        job("start (missing stream)", this::startMissingStream);
        job("getDownloadsFolderSize", this::folderSize);
        job("offline play", this::offlinePlay);
        job("remove", this::remove);
        job("removeAll", this::removeAll);
    }

    private void initialize() {
        TestMedia.validateNetwork(dart.activity);
        dart.listen("SastraVideoDownloadManager_EventChannel");
        // The test listens before initialize, so the change event that initialize triggers reaches
        // the list.
        assertSuccess(true, dart.call(CHANNEL, "initialize", null));
        dart.awaitEvent(DartSide.ofType("onDownloadChanged"));
        // A second initialize also answers true.
        assertSuccess(true, dart.call(CHANNEL, "initialize", null));
    }

    private void storedDownloadComesBack() {
        // The app sends a set-stop-reason intent for the stored "9" with no stop reason; start
        // keeps that intent to create the service.
        dart.awaitEvent(lists("9", Download.STATE_QUEUED));
        storedIntent = nextIntent();
        assertEquals(DownloadService.ACTION_SET_STOP_REASON, storedIntent.getAction());
        assertEquals("9", storedIntent.getStringExtra(DownloadService.KEY_CONTENT_ID));
        assertEquals(Download.STOP_REASON_NONE, storedIntent.getIntExtra(DownloadService.KEY_STOP_REASON, -1));
    }

    private void start() throws Exception {
        // start answers later, so the test awaits the reply.
        assertSuccess(true, awaitReply(dart.call(CHANNEL, "start", episode(42))));
        Intent add = nextIntent();
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, add.getAction());
        media.holdSegments(); // prepare has read the first segment; now the download waits mid-way
        // The service is built with the stored intent and then given the add intent, in the order
        // the app sent them.
        service = Robolectric.buildService(SastraVideoDownloadManagerService.class, storedIntent).create();
        service.startCommand(0, ++startId);
        service.withIntent(add).startCommand(0, ++startId);
        dart.awaitEvent(lists("42", Download.STATE_QUEUED));
        dart.awaitEvent(lists("42", Download.STATE_DOWNLOADING));
        // Listening again after the cancel lets resumeCompletes check that the pending event
        // reached only one listener, giving one completion event.
        dart.cancelWithEventPending("SastraVideoDownloadManager_EventChannel");
        dart.listen("SastraVideoDownloadManager_EventChannel");
    }

    private void serviceRunsInForeground() throws Exception {
        // The foreground notification appears asynchronously, so the test waits for it.
        DartSide.await(() -> shadowOf(service.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertEquals("download_channel", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        // Reads ExoPlayer's static helper map by reflection to see which scheduler was set up for
        // this service.
        Object helper = ((Map<?, ?>) field(DownloadService.class, "downloadManagerHelpers").get(null))
                .get(SastraVideoDownloadManagerService.class);
        assertTrue(field(helper.getClass(), "scheduler").get(helper) instanceof PlatformScheduler);
    }

    private void pause() {
        assertSuccess(true, dart.call(CHANNEL, "pause", 42));
        // pause sends stop reason 1 for the download.
        assertEquals(1, drive().getIntExtra(DownloadService.KEY_STOP_REASON, -1));
        dart.awaitEvent(lists("42", Download.STATE_STOPPED));
        assertEquals(1, downloads().get("42").stopReason);
        // An id with no download answers false and sends no intent.
        assertSuccess(false, dart.call(CHANNEL, "pause", 7));
        assertNull("pause(7) sent an intent", shadowOf(app).peekNextStartedService());
    }

    private void resumeCompletes() {
        // Lets the held segment requests finish, so the download can complete.
        media.releaseSegments();
        // Cleared so that the count below covers only events after resume.
        dart.events.clear();
        assertSuccess(true, dart.call(CHANNEL, "resume", 42));
        // resume sends stop reason 0, which clears the pause.
        assertEquals(0, drive().getIntExtra(DownloadService.KEY_STOP_REASON, -1));
        Predicate<Map<String, Object>> completed = DartSide.ofType("onDownloadCompleted").and(e -> "42".equals(data(e).get("id")));
        Map<String, Object> data = data(dart.awaitEvent(completed));
        assertEquals(100.0, data.get("percentDownloaded"));
        assertEquals(3111.0, data.get("bytesDownloaded"));
        assertEquals("one listener, one completion event", 1, dart.events.stream().filter(completed).count());
    }

    private void startAgain() {
        assertSuccess(true, dart.call(CHANNEL, "start", episode(42)));
        // Starting a download that already exists answers true and sends nothing.
        assertNull("a second download was sent", shadowOf(app).peekNextStartedService());
    }

    private void startMissingStream() {
        HashMap<String, Object> missing = episode(44);
        // No resource exists under that name, so the server answers 404 and start answers with an
        // error.
        missing.put("episodeUrl", media.url("missing.m3u8"));
        assertEquals("error", awaitReply(dart.call(CHANNEL, "start", missing)).outcome);
        assertNull("a download was sent", shadowOf(app).peekNextStartedService());
    }

    private void folderSize() throws Exception {
        // Waits for the manager to go idle, so no file is still growing while the sizes are
        // summed.
        DartSide.await(() -> DownloadManagerProvider.INSTANCE.getAccessor().getDownloadManager().isIdle());
        File directory = DownloadManagerProvider.INSTANCE.getAccessor().getDownloadDirectory(app);
        long sum;
        // Sums the lengths of all regular files under the download directory, subfolders included.
        try (var files = Files.walk(directory.toPath())) {
            sum = files.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
        }
        assertTrue(sum > 0);
        // The channel answers the size as a double.
        assertSuccess((double) sum, dart.call(CHANNEL, "getDownloadsFolderSize", null));
    }

    private void offlinePlay() {
        // With the server closed, playback can only read downloaded data.
        media.close();
        dart.createView("SastraVideoPlayer", 5);
        dart.listen("SastraVideoPlayer_EventChannel_5");
        HashMap<String, Object> arguments = episode(42);
        arguments.put("isOffline", true);
        assertSuccess(true, dart.call("SastraVideoPlayer_MethodChannel_5", "initialize", arguments));
        dart.awaitEvent(DartSide.ofType("initialized"));
        // Episode 8 was never downloaded, so offline initialize answers an error.
        arguments.put("episodeId", 8);
        assertEquals("error", dart.call("SastraVideoPlayer_MethodChannel_5", "initialize", arguments).outcome);
    }

    private void remove() {
        dart.events.clear();
        assertSuccess(true, dart.call(CHANNEL, "remove", 42));
        // remove sends a remove intent instead of a stop reason.
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, drive().getAction());
        // Waits for a change event whose list no longer holds "42".
        dart.awaitEvent(e -> "onDownloadChanged".equals(e.get("type")) && !ids(e).contains("42"));
        assertFalse(downloads().containsKey("42"));
    }

    private void removeAll() throws Exception {
        // A new server is needed because offlinePlay closed the first one, and episode builds its
        // URL from media.
        media = new TestMedia();
        assertSuccess(true, awaitReply(dart.call(CHANNEL, "start", episode(43))));
        // Drives the add intent so the service starts "43".
        drive();
        DartSide.await(() -> downloads().containsKey("43"));
        // The map holds "43" plus the stored "9", because "42" was removed.
        assertEquals(2, downloads().size());
        dart.events.clear();
        assertSuccess(true, dart.call(CHANNEL, "removeAll", null));
        assertEquals(DownloadService.ACTION_REMOVE_ALL_DOWNLOADS, drive().getAction());
        dart.awaitEvent(e -> "onDownloadChanged".equals(e.get("type")) && ids(e).isEmpty());
        DartSide.await(() -> downloads().isEmpty());
    }

    private Intent nextIntent() {
        // getNextStartedService also removes the intent, so each intent is taken once; the peek
        // calls in other jobs only look.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no intent sent to the service", intent);
        return intent;
    }

    /** Starts the service with the next intent the app sent, as Android would. */
    private Intent drive() {
        Intent intent = nextIntent();
        // Every intent goes to the same controller, so the service is always the one created in
        // start.
        service.withIntent(intent).startCommand(0, ++startId);
        return intent;
    }

    private HashMap<String, Object> episode(int id) {
        // Copied into a HashMap so jobs can add or replace keys, which the Map.of result would
        // reject.
        return new HashMap<>(Map.of("episodeId", id, "episodeUrl", media.url("master.m3u8")));
    }

    private static Map<String, Download> downloads() {
        // The provider's map lives for the whole process, so it reflects every earlier job.
        return DownloadManagerProvider.INSTANCE.getAccessor().getDownloads();
    }

    private static DartSide.Reply awaitReply(DartSide.Reply reply) {
        DartSide.await(() -> reply.outcome != null);
        return reply;
    }

    private static void assertSuccess(Object value, DartSide.Reply reply) {
        assertEquals("success", reply.outcome);
        assertEquals(value, reply.value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> event) {
        return (Map<String, Object>) event.get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entries(Map<String, Object> event) {
        return (List<Map<String, Object>>) event.get("data");
    }

    private static List<String> ids(Map<String, Object> event) {
        // Ids come back as Strings even though episodeId is sent as an int.
        return entries(event).stream().map(entry -> (String) entry.get("id")).collect(Collectors.toList());
    }

    /** An "onDownloadChanged" event listing the download in that state. */
    private static Predicate<Map<String, Object>> lists(String id, int state) {
        // The state is boxed for the comparison, because entries hold Integers.
        return event -> "onDownloadChanged".equals(event.get("type")) && entries(event).stream()
                .anyMatch(entry -> id.equals(entry.get("id")) && Integer.valueOf(state).equals(entry.get("state")));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the test read fields that the class does not expose.
        field.setAccessible(true);
        return field;
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void job(String name, Job job) {
        try {
            job.run();
        } catch (Throwable e) {
            // Wraps every failure, assertion errors included, with the job's name, so the single
            // test shows which step broke.
            throw new AssertionError("job " + name + " failed: " + e, e);
        }
    }
}
