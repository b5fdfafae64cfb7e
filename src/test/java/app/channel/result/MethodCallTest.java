/*
 * Checks the call types against a recording channel result. MapMethodCall turns outcomes into maps
 * and appends them to a list only when it is not enabled. WrappedMethodCall reads a Flutter
 * MethodCall and forwards outcomes to its channel. MethodCallResult answers the channel itself and
 * hands back its context and flag. Each test builds a call, drives its result, then compares what
 * landed in the channel or the list.
 */
package app.channel.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.channel.call.RequestContext;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MethodCallTest {
    /** A channel result that records what reached it. */
    static final class ChannelResult implements MethodChannel.Result {
        /**
         * Keeps arrival order, so tests can assert the exact sequence of success values and
         * formatted errors.
         */
        final List<Object> received = new ArrayList<>();

        @Override
        public void success(Object result) {
            received.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Flattens an error into one string, so "E1", "failed", 3 becomes "E1/failed/3", and a
            // null detail prints as "null".
            received.add(errorCode + "/" + errorMessage + "/" + errorDetails);
        }

        @Override
        public void notImplemented() {
            received.add("notImplemented");
        }
    }

    /**
     * Builds the map that buildErrorMap is expected to give: a single "error" key over code,
     * message and data. HashMap holds nulls, so error(null, null, null) is valid.
     */
    private static Map<String, Object> error(String code, String message, Object data) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        error.put("data", data);
        return Collections.singletonMap("error", error);
    }

    @Test
    public void mapMethodCallRecordsItsOutcomeAndAddsItOnlyWhenNotEnabled() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("method", "play");
        arguments.put("position", 75);
        // The false flag makes the call not enabled, which is the case where addResult and
        // addError append.
        MapMethodCall call = new MapMethodCall(arguments, false);
        assertEquals("play", call.getMethod());
        assertEquals(Integer.valueOf(75), call.getArgument("position"));

        call.getResult().success("done");
        assertEquals(Collections.singletonMap("result", "done"), call.buildResultMap());
        List<Map<String, Object>> results = new ArrayList<>();
        // Appends the success map just recorded, because the call is not enabled.
        call.addResult(results);
        // A later error is recorded as well, and the result map already in the list stays first.
        call.getResult().error("E1", "failed", 3);
        assertEquals(error("E1", "failed", 3), call.buildErrorMap());
        call.addError(results);
        assertEquals(List.of(Collections.singletonMap("result", "done"), error("E1", "failed", 3)), results);

        ChannelResult channel = new ChannelResult();
        // The recorded error reaches the channel as one error(code, message, details) call.
        call.sendError(channel);
        assertEquals(List.of("E1/failed/3"), channel.received);
    }

    @Test
    public void enabledMapMethodCallAddsNothing() {
        MapMethodCall call = new MapMethodCall(new HashMap<>(), true);
        // With no error recorded, the error map still holds all three keys, each null.
        assertEquals(error(null, null, null), call.buildErrorMap());
        List<Map<String, Object>> results = new ArrayList<>();
        call.addResult(results);
        call.addError(results);
        assertTrue(results.isEmpty());
    }

    @Test
    public void wrappedMethodCallReadsTheFlutterCallAndAnswersItsResult() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("episodeId", 42);
        arguments.put("enabled", true);
        ChannelResult channel = new ChannelResult();
        WrappedMethodCall call = new WrappedMethodCall(new MethodCall("start", arguments), channel);
        assertEquals(Integer.valueOf(42), call.getArgument("episodeId"));
        assertTrue(call.isEnabled());
        call.getResult().success(true);
        call.getResult().error("E2", "no", null);
        assertEquals(List.of(true, "E2/no/null"), channel.received);

        // The wrapped call reads the argument map it was given, so replacing the value with the
        // String "true" makes isEnabled false, since that is not Boolean.TRUE.
        arguments.put("enabled", "true");
        assertFalse(call.isEnabled());
    }

    @Test
    public void methodCallResultAnswersTheChannelAndHandsBackContextAndFlag() {
        ChannelResult channel = new ChannelResult();
        RequestContext context = new RequestContext();
        MethodCallResult result = new MethodCallResult(channel, context, true);
        // The result is its own getResult, as ResultBase defines.
        assertSame(result, result.getResult());
        assertSame(context, result.getContext());
        assertTrue(result.isEnabled());
        assertFalse(new MethodCallResult(channel, context, false).isEnabled());
        result.getResult().success("ok");
        result.getResult().error("E3", "bad", "x");
        assertEquals(List.of("ok", "E3/bad/x"), channel.received);
    }

    @Test(expected = NullPointerException.class)
    public void methodCallResultWithoutAFlagThrowsWhenAskedIfEnabled() {
        // With a null flag, isEnabled is expected to fail while unboxing instead of returning
        // false.
        new MethodCallResult(new ChannelResult(), null, null).isEnabled();
    }
}
