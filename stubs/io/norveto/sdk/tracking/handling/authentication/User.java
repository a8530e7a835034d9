// Stand-in for the platform SDK: the user on whose behalf a message is handled.
package io.norveto.sdk.tracking.handling.authentication;

public interface User {
    boolean hasRole(String role);
}
