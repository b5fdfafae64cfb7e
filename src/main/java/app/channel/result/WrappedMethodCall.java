/*
 * Adapts a Flutter MethodCall and its reply to the BaseMethodCall shape. Arguments are read from
 * the wrapped call, and results are forwarded at once rather than stored.
 */
package app.channel.result;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class WrappedMethodCall  extends BaseMethodCall {
    final MethodCall call;
    final ResultWrapper result;

    public WrappedMethodCall(MethodCall call, MethodChannel.Result result) {
        this.call = call;
        this.result = new ResultWrapper(result);
    }

    @Override
    public <T> T getArgument(String key) {
        // MethodCall.argument returns null when the key is absent. The type is inferred from the
        // caller's assignment, unchecked.
        return call.argument(key);
    }

    @Override
    public MethodResult getResult() {
        return result;
    }

    /**
     * Passes each error and success straight to the Flutter reply. The reply accepts only one
     * answer per call.
     */
    class ResultWrapper implements MethodResult {
        final MethodChannel.Result result;

        ResultWrapper(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void success(Object result) {
            this.result.success(result);
        }
    }
}
