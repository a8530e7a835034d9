/*
 * Declares one shared IllegalCommandException instance, reported when a messageType is configured
 * without the custom topic it needs.
 */
package io.norveto.auditlog;

import io.norveto.sdk.common.exception.FunctionalException;
import io.norveto.sdk.tracking.handling.IllegalCommandException;

public interface AuditlogErrors {

    FunctionalException messageTypeRequiresTopic =
            new IllegalCommandException("Configuring this messageType requires specifying a custom topic");

}
