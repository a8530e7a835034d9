/*
 * Typed identifier for Sender, holding the id as a string.
 */
package io.norveto.auditlog.authentication;

import io.norveto.sdk.modeling.Id;

public class UserId extends Id<Sender> {
    public UserId(String id) {
        super(id);
    }
}
