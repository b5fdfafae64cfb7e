/*
 * Holds a method call whose arguments arrive as a plain map, with the method name under the
 * "method" key, and records its outcome instead of replying at once. A handler writes into the
 * store returned by getResult(); the caller then reads the stored values to reply through a
 * MethodChannel.Result or to append a "result" or "error" map to a shared list. The store keeps
 * both the last success value and the last error triple, and setting one does not clear the other.
 */
package app.channel.result;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapMethodCall extends BaseMethodCall {
    /**
     * Created once per call, so every read of the outcome sees whatever the handler last wrote
     * through getResult().
     */
    final ResultStore result = new ResultStore();
    final Map<String, Object> arguments;
    final boolean enabled;

    public MapMethodCall(Map<String, Object> arguments, boolean enabled) {
        this.arguments = arguments;
        this.enabled = enabled;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getArgument(String key) {
        // Unchecked cast: a missing key gives null, and a value of the wrong type fails with
        // ClassCastException where the caller assigns it.
        return (T) arguments.get(key);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public MethodResult getResult() {
        return result;
    }

    public String getMethod() {
        return (String) arguments.get("method");
    }

    /**
     * Builds {"error": {"code", "message", "data"}}, and each entry is null if error() was never
     * called.
     */
    public Map<String, Object> buildErrorMap() {
        Map<String, Object> backResult = new HashMap<>();
        Map<String, Object> error = new HashMap<>();
        error.put("code", result.errorCode);
        error.put("message", result.errorMessage);
        error.put("data", result.errorDetails);
        backResult.put("error", error);
        return backResult;
    }

    public Map<String, Object> buildResultMap() {
        Map<String, Object> backResult = new HashMap<>();
        backResult.put("result", result.result);
        return backResult;
    }

    public void sendError(MethodChannel.Result callResult) {
        callResult.error(result.errorCode, result.errorMessage, result.errorDetails);
    }

    /**
     * Appends only when isEnabled() is false. Otherwise the list is left unchanged.
     */
    public void addError(List<Map<String, Object>> results) {
        if (!isEnabled()) {
            results.add(buildErrorMap());
        }
    }

    public void addResult(List<Map<String, Object>> results) {
        if (!isEnabled()) {
            results.add(buildResultMap());
        }
    }

    /**
     * A non-static inner class, so each store belongs to the MapMethodCall that created it.
     */
    public class ResultStore implements MethodResult {
        Object result;
        String errorCode;
        String errorMessage;
        Object errorDetails;

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void success(Object result) {
            this.result = result;
        }
    }
}
