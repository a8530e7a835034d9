// Stand-in for the platform SDK: when an applied command is published as an event.
package io.norveto.sdk.modeling;

public enum EventPublication {
    /** Defer to the aggregate's setting (the default of Apply). */
    DEFAULT,
    ALWAYS,
    IF_MODIFIED,
    NEVER
}
