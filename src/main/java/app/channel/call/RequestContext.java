package app.channel.call;

/**
 * The context of the request that a call belongs to.
 */
public class RequestContext {
}
