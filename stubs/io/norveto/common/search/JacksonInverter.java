// Stand-in for the platform SDK: turns stored JSON document bytes back into a JSON tree.
package io.norveto.common.search;

import com.fasterxml.jackson.databind.JsonNode;
import io.norveto.common.api.Data;
import io.norveto.common.serialization.JsonUtils;

public class JacksonInverter {
    public Data<JsonNode> convert(Data<byte[]> data) {
        JsonNode tree = data.getValue() == null ? JsonUtils.reader.nullNode()
                : JsonUtils.<JsonNode>readTree(data.getValue());
        return new Data<>(tree, data.getType(), data.getRevision(), data.getFormat());
    }
}
