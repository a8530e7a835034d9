// Stand-in for the platform SDK: Bean Validation of payloads; any no-argument non-void method counts as a property.
package io.norveto.sdk.tracking.handling.validation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.spi.properties.ConstrainableExecutable;
import org.hibernate.validator.spi.properties.GetterPropertySelectionStrategy;

public final class PayloadValidator {
    private static volatile Validator validator;

    private PayloadValidator() {
    }

    /**
     * Throws a ValidationException listing every violation. A violation with its own message (for example
     * {@code @AssertTrue(message = "Mute deadline must be in the future")}) is reported by that message; one with a
     * default message is prefixed with its property path ("size must be greater than or equal to 1").
     */
    public static void validate(Object payload) {
        if (payload == null) {
            return;
        }
        Set<ConstraintViolation<Object>> violations = validator().validate(payload);
        if (violations.isEmpty()) {
            return;
        }
        Set<String> messages = violations.stream().map(PayloadValidator::format).sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        throw new ValidationException(String.join("; ", messages), messages);
    }

    private static String format(ConstraintViolation<?> violation) {
        String template = violation.getMessageTemplate();
        boolean defaultMessage = template.startsWith("{jakarta.validation.") || template.startsWith("{org.hibernate.");
        String path = violation.getPropertyPath().toString();
        return defaultMessage && !path.isEmpty() ? path + " " + violation.getMessage() : violation.getMessage();
    }

    private static Validator validator() {
        Validator result = validator;
        if (result == null) {
            synchronized (PayloadValidator.class) {
                if (validator == null) {
                    validator = Validation.byProvider(HibernateValidator.class).configure()
                            .getterPropertySelectionStrategy(new NoArgumentMethodSelection())
                            .buildValidatorFactory().getValidator();
                }
                result = validator;
            }
        }
        return result;
    }

    /**
     * Every no-argument method with a result is a property, so {@code @AssertTrue boolean hasDeadlineInFuture()} is
     * validated. A record accessor is then a property as well as its field; the same violation found twice is
     * reported once.
     */
    static class NoArgumentMethodSelection implements GetterPropertySelectionStrategy {
        @Override
        public Optional<String> getProperty(ConstrainableExecutable executable) {
            if (executable.getParameterTypes().length != 0 || executable.getReturnType() == void.class) {
                return Optional.empty();
            }
            String name = executable.getName();
            if (name.startsWith("get") && name.length() > 3 && Character.isUpperCase(name.charAt(3))) {
                return Optional.of(decapitalize(name.substring(3)));
            }
            if (name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2))) {
                return Optional.of(decapitalize(name.substring(2)));
            }
            return Optional.of(name);
        }

        @Override
        public List<String> getGetterMethodNameCandidates(String propertyName) {
            String capitalized = Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
            return List.of(propertyName, "get" + capitalized, "is" + capitalized, "has" + capitalized);
        }

        private static String decapitalize(String name) {
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }
    }
}
