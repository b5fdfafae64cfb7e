/*
 * Joins a call with its own result, so getResult hands back the object itself and isEnabled reads
 * a separate boxed flag instead of the arguments.
 */
package app.channel.result;

import app.channel.call.RequestContext;

/**
 * A call that is its own result, with the context of its request and a boxed enabled flag.
 */
public abstract class ResultBase extends BaseMethodCall implements MethodResult {

    public abstract RequestContext getContext();

    public abstract Boolean getEnabled();

    @Override
    public MethodResult getResult() {
        return this;
    }

    /**
     * Unboxes getEnabled(), so a null flag throws NullPointerException.
     */
    @Override
    public boolean isEnabled() {
        return getEnabled();
    }
}
