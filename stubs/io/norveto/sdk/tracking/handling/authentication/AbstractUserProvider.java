// Stand-in for the platform SDK: resolves users from messages; the application's provider is found with ServiceLoader.
package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.common.api.Metadata;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.sdk.common.HasMessage;

import java.util.Iterator;
import java.util.ServiceLoader;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractUserProvider {
    /** Metadata key under which the user travels, as JSON of the user type. */
    public static final String USER_KEY = "$user";

    private static volatile AbstractUserProvider instance;
    private static volatile boolean loaded;

    private final Class<? extends User> userType;

    protected AbstractUserProvider(Class<? extends User> userType) {
        this.userType = userType;
    }

    /** The provider named in META-INF/services, or null when the application has none. */
    public static AbstractUserProvider getInstance() {
        if (!loaded) {
            synchronized (AbstractUserProvider.class) {
                if (!loaded) {
                    Iterator<AbstractUserProvider> providers = ServiceLoader.load(AbstractUserProvider.class).iterator();
                    instance = providers.hasNext() ? providers.next() : null;
                    loaded = true;
                    log.info("User provider: {}", instance == null ? "none" : instance.getClass().getName());
                }
            }
        }
        return instance;
    }

    public static Metadata addToMetadata(Metadata metadata, User user) {
        return user == null ? metadata.without(USER_KEY) : metadata.with(USER_KEY, JsonUtils.asJson(user));
    }

    /** Reads the user that was written into the message's metadata, or null. */
    public User fromMessage(HasMessage message) {
        return message.getMetadata().getOptionally(USER_KEY)
                .map(json -> (User) JsonUtils.fromJson(json, userType)).orElse(null);
    }

    public abstract User getUserById(Object userId);

    public abstract User getSystemUser();
}
