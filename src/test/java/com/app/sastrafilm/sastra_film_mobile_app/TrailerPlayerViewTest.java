/*
 * Drives the trailer player view as the Dart side would, through its method and event channels,
 * and checks the replies and events it sends back. Each test first gets fresh media with a video
 * decoder installed, then creates view 3 and listens on its event channel before making any call.
 * Teardown disposes the view before it closes the media. Both channel names end in the view id 3
 * that createView is given.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrailerPlayerViewTest {
    private static final String METHODS = "SastraTrailerPlayer_MethodChannel_3";
    private static final String EVENTS = "SastraTrailerPlayer_EventChannel_3";
    private TestMedia media;
    private DartSide dart;

    @Before
    public void setUp() throws Exception {
        media = new TestMedia();
        TestMedia.installVideoDecoder();
        dart = new DartSide();
        dart.createView("SastraTrailerPlayer", 3);
        dart.listen(EVENTS);
    }

    @After
    public void tearDown() {
        dart.call(METHODS, "dispose", null);
        media.close();
    }

    private void initialize() {
        // Flutter's codec hands maps on as HashMap.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("url", media.url("master.m3u8"));
        assertEquals(true, dart.call(METHODS, "initialize", arguments).value);
    }

    @Test
    public void trailerInitializesPlaysPausesSeeksAndCompletes() {
        initialize();
        Map<String, Object> values = DartSide.values(dart.awaitEvent(DartSide.ofType("initialized")));
        assertEquals(4000, values.get("duration"));
        // The aspect ratio arrives as a double, 64 / 36.0 ≈ 1.7778, so it is compared within 1e-9.
        assertEquals(64 / 36.0, (Double) values.get("aspectRatio"), 1e-9);

        assertEquals(true, dart.call(METHODS, "play", 0).value);
        dart.awaitEvent(DartSide.playing(true));
        assertEquals(true, dart.call(METHODS, "pause", null).value);
        dart.awaitEvent(DartSide.playing(false));

        // Dropping the events already received means the wait below cannot be met by the event
        // from the earlier pause.
        dart.events.clear();
        assertEquals(true, dart.call(METHODS, "seekTo", 3000.0).value);
        // The seek is sent as the double 3000.0, but the position comes back as the integer 3000,
        // within the 4000 duration.
        assertEquals(3000, DartSide.values(dart.awaitEvent(DartSide.playing(false))).get("currentPosition"));
        assertEquals(true, dart.call(METHODS, "play", 0).value);
        dart.awaitEvent(DartSide.ofType("completed"));
    }

    @Test
    public void cancelledListenerGetsNoPendingEvent() throws Exception {
        initialize();
        assertEquals(true, dart.call(METHODS, "play", 0).value);
        dart.awaitEvent(DartSide.playing(true));
        dart.cancelWithEventPending(EVENTS);
    }

    @Test
    public void callsOutsideAnInitializedTrailerAnswerErrors() {
        assertEquals("error", dart.call(METHODS, "pause", null).outcome);
        assertEquals("notImplemented", dart.call(METHODS, "stop", null).outcome);
        // Passing the URL as a bare string rather than the map that initialize() sends is answered
        // with an error.
        assertEquals("error", dart.call(METHODS, "initialize", media.url("master.m3u8")).outcome);

        initialize();
        assertEquals(true, dart.call(METHODS, "dispose", null).value);
        // Runs the work posted to the main looper, so disposal has finished before pause is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", dart.call(METHODS, "pause", null).outcome);
    }
}
