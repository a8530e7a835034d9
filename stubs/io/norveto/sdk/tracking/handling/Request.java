// Stand-in for the platform SDK: a command or query whose handler answers with an R.
package io.norveto.sdk.tracking.handling;

@SuppressWarnings("unused")
public interface Request<R> {
}
