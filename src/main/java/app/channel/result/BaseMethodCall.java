/*
 * Reads a call's arguments by key, with the result its outcome goes to, and derives the enabled
 * flag from those arguments.
 */
package app.channel.result;

/**
 * A call's arguments and the result its outcome goes to.
 */
public abstract class BaseMethodCall {

    public abstract <T> T getArgument(String key);

    public abstract MethodResult getResult();

    /**
     * True only where the call's own "enabled" argument is Boolean.TRUE.
     */
    public boolean isEnabled() {
        return Boolean.TRUE.equals(getArgument("enabled"));
    }
}
