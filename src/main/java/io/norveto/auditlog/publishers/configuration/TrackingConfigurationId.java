/*
 * Typed identifier for tracking configurations, wrapping strings such as
 * tracker:public:custom:default:live built by the configuration builder.
 */
package io.norveto.auditlog.publishers.configuration;

import io.norveto.sdk.modeling.Id;

public class TrackingConfigurationId extends Id<TrackingConfiguration> {
    public TrackingConfigurationId(String id) {
        super(id);
    }
}
