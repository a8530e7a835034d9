/*
 * Resolves the acting Sender for messages: web requests map to the system sender, other messages
 * fall back to the base provider's lookup, and user ids become Sender instances built from their
 * string form.
 */
package io.norveto.auditlog.authentication;

import io.norveto.common.MessageType;
import io.norveto.sdk.common.HasMessage;
import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.authentication.AbstractUserProvider;
import io.norveto.sdk.tracking.handling.authentication.User;

public class SenderProvider extends AbstractUserProvider {

    public SenderProvider() {
        super(Sender.class);
    }

    @Override
    public User fromMessage(HasMessage message) {
        if (message instanceof DeserializingMessage dm && dm.getMessageType() == MessageType.WEBREQUEST) {
            return Sender.system;
        }
        return super.fromMessage(message);
    }

    @Override
    public User getUserById(Object userId) {
        // A null id yields no user, and any other id is converted with toString, so a numeric 42
        // becomes UserId "42".
        return userId == null ? null
                : Sender.builder().userId(new UserId(userId.toString())).build();
    }

    @Override
    public User getSystemUser() {
        return Sender.system;
    }
}
