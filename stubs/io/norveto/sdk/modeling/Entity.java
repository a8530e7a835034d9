// Stand-in for the platform SDK: a loaded aggregate; commands are checked and applied to it.
package io.norveto.sdk.modeling;

import io.norveto.common.api.Metadata;

import java.util.Optional;
import java.util.function.Function;

public interface Entity<T> {
    /** The current state; null when the aggregate does not exist. */
    T get();

    /** The mapped state; empty when the aggregate does not exist. */
    default <R> Optional<R> map(Function<? super T, ? extends R> mapper) {
        T value = get();
        return value == null ? Optional.empty() : Optional.ofNullable(mapper.apply(value));
    }

    default Entity<T> assertAndApply(Object payload) {
        return assertAndApply(payload, Metadata.empty());
    }

    /** Intercepts the payload, runs its legality checks, then applies it and stores the new state. */
    Entity<T> assertAndApply(Object payload, Metadata metadata);

    /** The state is stored when it is applied, so this only returns the entity. */
    Entity<T> commit();
}
