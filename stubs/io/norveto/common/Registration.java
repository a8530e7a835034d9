// Stand-in for the platform SDK: a handle that undoes a registration.
package io.norveto.common;

@FunctionalInterface
public interface Registration {
    void cancel();
}
