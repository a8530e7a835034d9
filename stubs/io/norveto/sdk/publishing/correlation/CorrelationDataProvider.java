// Stand-in for the platform SDK: names of the metadata keys that correlate a message with its sender.
package io.norveto.sdk.publishing.correlation;

public interface CorrelationDataProvider {
    String getApplicationIdKey();

    String getClientNameKey();

    String getClientIdKey();

    String getConsumerKey();

    String getTrackerKey();

    String getCorrelationIdKey();

    String getTriggerKey();

    String getTriggerTypeKey();
}
