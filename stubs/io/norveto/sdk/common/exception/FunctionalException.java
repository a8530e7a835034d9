// Stand-in for the platform SDK: a business error that goes back to the caller instead of being retried.
package io.norveto.sdk.common.exception;

public abstract class FunctionalException extends RuntimeException {
    protected FunctionalException(String message) {
        super(message);
    }
}
