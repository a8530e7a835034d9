// Stand-in for the platform SDK: a typed aggregate id; equal by value, written as its bare functional id in JSON.
package io.norveto.sdk.modeling;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class Id<T> {
    private final String functionalId;

    protected Id(String functionalId) {
        this.functionalId = Objects.requireNonNull(functionalId, "functionalId");
    }

    public String getFunctionalId() {
        return functionalId;
    }

    /** The aggregate class, from the type argument of the subclass's generic superclass. */
    @SuppressWarnings("unchecked")
    public Class<T> getType() {
        for (Class<?> c = getClass(); c != null && c != Id.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType p && p.getRawType() == Id.class) {
                Type argument = p.getActualTypeArguments()[0];
                if (argument instanceof Class<?> type) {
                    return (Class<T>) type;
                }
                if (argument instanceof ParameterizedType pa) {
                    return (Class<T>) pa.getRawType();
                }
            }
        }
        throw new IllegalStateException("Cannot find the aggregate type of " + getClass().getName());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && functionalId.equals(((Id<?>) o).functionalId);
    }

    @Override
    public int hashCode() {
        return functionalId.hashCode();
    }

    @Override
    public String toString() {
        return functionalId;
    }
}
