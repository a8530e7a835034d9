// Stand-in for the platform SDK: a payload failed Bean Validation.
package io.norveto.sdk.tracking.handling.validation;

import io.norveto.sdk.common.exception.FunctionalException;

import java.util.Set;

import lombok.Getter;

@Getter
public class ValidationException extends FunctionalException {
    private final Set<String> violations;

    public ValidationException(String message, Set<String> violations) {
        super(message);
        this.violations = violations == null ? Set.of() : Set.copyOf(violations);
    }
}
