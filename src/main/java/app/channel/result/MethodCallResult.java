/*
 * Passes success and error straight through to a Flutter MethodChannel.Result, and also carries a
 * request context and an enabled flag for the code that receives it.
 */
package app.channel.result;

import app.channel.call.RequestContext;

import io.flutter.plugin.common.MethodChannel;

public class MethodCallResult extends ResultBase {

    private final MethodChannel.Result result;
    private final RequestContext context;
    /**
     * A boxed Boolean, so getEnabled() can return null if null was passed in.
     */
    private final Boolean enabled;

    public MethodCallResult(MethodChannel.Result result, RequestContext context, Boolean enabled) {
        this.result = result;
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public <T> T getArgument(String key) {
        // Always returns null, because this result holds no call arguments.
        return null;
    }

    @Override
    public RequestContext getContext() {
        return context;
    }

    @Override
    public Boolean getEnabled() {
        return enabled;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        result.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
        this.result.success(result);
    }
}
