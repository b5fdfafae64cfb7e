/*
 * Drives the app's Flutter side from JVM tests. Each instance builds and sets up one activity,
 * takes handlers and factories from its engine's registries, and calls them directly with
 * recording replies. Events from every channel it listens on land in one shared list. awaitEvent
 * scans that list, while await advances the paused main looper in small steps. Tests therefore
 * clear events, make a call, then await the event that proves the effect.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/**
 * Plays the app's Dart side: starts MainActivity, takes view factories and channel handlers from
 * its engine, listens on event channels and sends method calls.
 */
final class DartSide {
    /**
     * setup takes the activity through creation and resume, and the engine field below relies on
     * it because fields initialise in declaration order.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final FlutterEngine engine = activity.getFlutterEngine();
    /**
     * Copy-on-write, because events can be appended from other threads while a test streams over
     * the list.
     */
    final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    PlatformView createView(String viewType, int id) {
        // Throws NullPointerException if no factory is registered under viewType; create receives
        // null args.
        return engine.getPlatformViewRegistry().getFactory(viewType).create(activity, id, null);
    }

    @SuppressWarnings("unchecked")
    void listen(String channel) {
        // Every event is cast to a map and appended to the same list, whatever channel sent it.
        engine.getBinaryMessenger().getStreamHandler(channel)
                .onListen(null, event -> events.add((Map<String, Object>) event));
    }

    /**
     * Lets a running timer post its next event, then cancels the listener before the main looper
     * runs that event.
     */
    void cancelWithEventPending(String channel) throws InterruptedException {
        // Only wall time passes here; the looper stays paused, so anything a timer posts waits in
        // its queue.
        Thread.sleep(1500);
        engine.getBinaryMessenger().getStreamHandler(channel).onCancel(null);
        // Running the queue after onCancel shows whether the pending event still reaches the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The handler runs on the calling thread, so a handler that answers at once leaves the
        // reply filled on return; handlers that answer later need awaiting.
        engine.getBinaryMessenger().getMethodCallHandler(channel)
                .onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** The first event received so far that passes the test, once one comes. */
    Map<String, Object> awaitEvent(Predicate<Map<String, Object>> test) {
        await(() -> events.stream().anyMatch(test));
        // The list keeps arrival order, so this is the earliest matching event.
        return events.stream().filter(test).findFirst().get();
    }

    static Predicate<Map<String, Object>> ofType(String type) {
        return event -> type.equals(event.get("type"));
    }

    /** A player's "playing" event with that isPlaying. */
    static Predicate<Map<String, Object>> playing(boolean isPlaying) {
        // Compares the boxed value, so an event without "values" or "isPlaying" throws
        // NullPointerException instead of just not matching.
        return event -> ofType("playing").test(event) && values(event).get("isPlaying").equals(isPlaying);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> values(Map<String, Object> event) {
        return (Map<String, Object>) event.get("values");
    }

    /**
     * Runs the paused main looper, and with it SystemClock, 10 ms at a time, while ExoPlayer's own
     * threads run for real, until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        // At most 3000 steps of 10 ms, which is 30 s of looper time, each with a 2 ms real sleep
        // so background threads can progress; the condition is checked before each step.
        for (int step = 0; step < 3000 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checks once more after the loop, so a condition met on the last step still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Records how a method call was answered. */
    static final class Reply implements MethodChannel.Result {
        /**
         * volatile, because a handler may answer from another thread while await polls outcome.
         */
        volatile String outcome;
        volatile Object value;

        @Override
        public void success(Object result) {
            outcome = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            outcome = "error";
            // Only the code is kept as the value; the message and details are dropped.
            value = errorCode;
        }

        @Override
        public void notImplemented() {
            outcome = "notImplemented";
        }
    }
}
