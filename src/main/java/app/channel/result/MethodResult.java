/*
 * Receives a call's outcome, either as an error with details or as a success value.
 */
package app.channel.result;

/**
 * Where a call's outcome goes: an error with its code, message and details, or a result.
 */
public interface MethodResult {
    void error(String errorCode, String errorMessage, Object errorDetails);

    void success(Object result);
}
