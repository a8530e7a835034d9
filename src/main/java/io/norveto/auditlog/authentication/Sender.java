package io.norveto.auditlog.authentication;

import io.norveto.sdk.tracking.handling.authentication.User;

import java.util.EnumSet;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The user on whose behalf a message is handled. The system sender holds every role.
 */
@Value
@Builder
@Jacksonized
public class Sender implements User {
    public static final Sender system = Sender.builder()
            .userId(new UserId("system")).roles(EnumSet.allOf(Role.class)).build();

    UserId userId;
    @Builder.Default
    Set<Role> roles = Set.of();

    @Override
    public boolean hasRole(String role) {
        return roles.stream().anyMatch(r -> r.name().equals(role));
    }
}
