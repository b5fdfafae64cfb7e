/*
 * Plays HLS from a local server in an app player view with id 7, and checks what the player
 * reports through method replies and its event channel. Each test gets a fresh server, decoder,
 * activity and view and starts listening first; it then calls methods and waits for events while
 * await advances the looper. Teardown disposes the player and stops the server. The tests cover
 * the initialize values, play, pause, seek and completion, subtitle placement, and the errors
 * answered outside an initialized player.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SastraVideoPlayerTest {
    /**
     * The 7 must match the id passed to createView, since the channel names carry it.
     */
    private static final String METHODS = "SastraVideoPlayer_MethodChannel_7";
    private TestMedia media;
    private DartSide dart;
    private PlatformView view;

    @Before
    public void setUp() throws Exception {
        media = new TestMedia();
        // Runs before DartSide, so the codec list already includes the test decoder when the
        // activity first reads it.
        TestMedia.installVideoDecoder();
        dart = new DartSide();
        view = dart.createView("SastraVideoPlayer", 7);
        dart.listen("SastraVideoPlayer_EventChannel_7");
    }

    @After
    public void tearDown() {
        // Also disposes a player that was never initialized; the reply is not checked.
        dart.call(METHODS, "dispose", null);
        media.close();
    }

    private Map<String, Object> initialize() {
        // initialize answers true at once, and the ready values arrive later in an "initialized"
        // event.
        assertEquals(true, dart.call(METHODS, "initialize", onlineEpisode()).value);
        return DartSide.values(dart.awaitEvent(DartSide.ofType("initialized")));
    }

    private Map<String, Object> onlineEpisode() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("episodeId", 1);
        arguments.put("episodeUrl", media.url("master.m3u8"));
        arguments.put("isOffline", false);
        return arguments;
    }

    private SimpleExoPlayer player() {
        // Reaches the player through the view's layout rather than through the channel.
        PlayerView playerView = view.getView().findViewById(R.id.sastra_video_player_playerview);
        return (SimpleExoPlayer) playerView.getPlayer();
    }

    private static int position(Map<String, Object> event) {
        // Positions are Integers in milliseconds, as the comparisons with the player's own
        // position and with seekTo assume.
        return (Integer) DartSide.values(event).get("currentPosition");
    }

    @Test
    public void initializeOnlineSendsDurationAspectRatioAndSubtitles() {
        Map<String, Object> values = initialize();
        // The 64 / 36 ratio matches the 64x36 size declared for the test decoder's format.
        assertEquals(4000, values.get("duration"));
        assertEquals(64 / 36.0, (Double) values.get("aspectRatio"), 1e-9);
        Map<String, Object> off = new HashMap<>();
        off.put("label", null);
        off.put("language", "Off");
        Map<String, Object> english = new HashMap<>();
        english.put("label", "English");
        english.put("language", "en");
        // An "Off" entry with a null label comes first, followed by the stream's text tracks.
        assertEquals(Arrays.asList(off, english), values.get("subtitles"));
    }

    @Test
    public void playPauseSeekAndPlayToTheEnd() throws Exception {
        initialize();
        assertEquals(true, dart.call(METHODS, "play", 0).value);
        int first = position(dart.awaitEvent(DartSide.playing(true)));
        // Waits until the player itself is more than 500 ms past the first reported position.
        DartSide.await(() -> player().getCurrentPosition() > first + 500);
        // The clock stands still while the timer's next tick comes, a second later.
        long ticks = dart.events.stream().filter(DartSide.playing(true)).count();
        // Sleeps just over one tick in real time, because the timer does not follow the paused
        // looper clock.
        Thread.sleep(1100);
        DartSide.await(() -> dart.events.stream().filter(DartSide.playing(true)).count() > ticks);
        // The last playing event must carry the advanced position, not the first one again.
        assertTrue(position(dart.events.stream().filter(DartSide.playing(true)).reduce((a, b) -> b).get()) > first + 500);

        assertEquals(true, dart.call(METHODS, "pause", null).value);
        dart.awaitEvent(DartSide.playing(false));

        // Cleared so the paused event below must come from the seek.
        dart.events.clear();
        assertEquals(true, dart.call(METHODS, "seekTo", 3000.0).value);
        // Seeking while paused reports a not-playing event at the new position.
        assertEquals(3000, position(dart.awaitEvent(DartSide.playing(false))));

        assertEquals(true, dart.call(METHODS, "play", 0).value);
        // Plays from 3000 ms to the end of the 4000 ms stream, which ends in a completed event.
        dart.awaitEvent(DartSide.ofType("completed"));
    }

    @Test
    public void cuesAreShownAtTheStyledTop() {
        initialize();
        // setSubtitle picks the text track by language, which shows below as the selector's
        // preferred language.
        assertEquals(true, dart.call(METHODS, "setSubtitle", "en").value);
        Map<String, Object> style = new HashMap<>();
        // top is a percentage: 20.0 becomes a line fraction of 0.2, as the loop below checks.
        style.put("top", 20.0);
        style.put("width", 80.0);
        assertEquals(true, dart.call(METHODS, "setSubtitleStyle", style).value);

        // Added after the app's own output, so it sees the cues as the app placed them.
        List<Cue> shown = new ArrayList<>();
        SimpleExoPlayer player = player();
        assertEquals(List.of("en"),
                ((DefaultTrackSelector) player.getTrackSelector()).getParameters().preferredTextLanguages);
        player.addTextOutput(shown::addAll);
        dart.call(METHODS, "play", 0);
        // Waits until the stream's cue "Hello" has been shown.
        DartSide.await(() -> shown.stream().anyMatch(cue -> "Hello".contentEquals(cue.text)));
        for (Cue cue : shown) {
            assertEquals(0.2f, cue.line, 1e-6f);
            assertEquals(Cue.LINE_TYPE_FRACTION, cue.lineType);
        }
    }

    @Test
    public void callsOutsideAnInitializedPlayerAnswerErrors() {
        // Before initialize, play and pause answer errors.
        assertEquals("error", dart.call(METHODS, "play", 0).outcome);
        assertEquals("error", dart.call(METHODS, "pause", null).outcome);
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", dart.call(METHODS, "stop", null).outcome);
        Map<String, Object> noUrl = onlineEpisode();
        noUrl.remove("episodeUrl");
        // initialize without an episodeUrl answers an error.
        assertEquals("error", dart.call(METHODS, "initialize", noUrl).outcome);

        initialize();
        assertEquals(true, dart.call(METHODS, "dispose", null).value);
        // Runs any work that dispose posted to the main looper before pause is tried again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", dart.call(METHODS, "pause", null).outcome);
    }
}
