// Stand-in for the platform SDK: the default correlation metadata keys.
package io.norveto.sdk.publishing.correlation;

public class DefaultCorrelationDataProvider implements CorrelationDataProvider {
    public static final CorrelationDataProvider INSTANCE = new DefaultCorrelationDataProvider();

    @Override
    public String getApplicationIdKey() {
        return "$applicationId";
    }

    @Override
    public String getClientNameKey() {
        return "$clientName";
    }

    @Override
    public String getClientIdKey() {
        return "$clientId";
    }

    @Override
    public String getConsumerKey() {
        return "$consumer";
    }

    @Override
    public String getTrackerKey() {
        return "$tracker";
    }

    @Override
    public String getCorrelationIdKey() {
        return "$correlationId";
    }

    @Override
    public String getTriggerKey() {
        return "$trigger";
    }

    @Override
    public String getTriggerTypeKey() {
        return "$triggerType";
    }
}
