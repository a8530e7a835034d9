// Stand-in for the platform SDK: the current user lacks a role that the handler or payload requires.
package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.sdk.common.exception.FunctionalException;

public class UnauthorizedException extends FunctionalException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
