// Stand-in for the platform SDK: how far a write has to get before its future completes.
package io.norveto.common;

public enum Guarantee {
    STORED
}
