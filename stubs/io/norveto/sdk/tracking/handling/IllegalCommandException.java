// Stand-in for the platform SDK: rejects a command or query as not allowed in the current state.
package io.norveto.sdk.tracking.handling;

import io.norveto.sdk.common.exception.FunctionalException;

public class IllegalCommandException extends FunctionalException {
    public IllegalCommandException(String message) {
        super(message);
    }
}
