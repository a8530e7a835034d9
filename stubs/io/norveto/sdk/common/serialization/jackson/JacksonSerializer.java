// Stand-in for the platform SDK: turns values into JSON data and documents, and back.
package io.norveto.sdk.common.serialization.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.norveto.common.api.Data;
import io.norveto.common.api.search.SerializedDocument;
import io.norveto.common.serialization.JsonUtils;
import io.norveto.common.serialization.Revision;
import lombok.SneakyThrows;

import java.time.Instant;

public class JacksonSerializer {
    public static final String FORMAT = "application/json";

    public static ObjectMapper defaultObjectMapper = JsonUtils.reader;

    public Data<byte[]> serialize(Object value) {
        if (value == null) {
            return new Data<>(JsonUtils.asBytes(null), Void.class.getName(), 0, FORMAT);
        }
        Revision revision = value.getClass().getAnnotation(Revision.class);
        return new Data<>(JsonUtils.asBytes(value), value.getClass().getName(),
                          revision == null ? 0 : revision.value(), FORMAT);
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public <T> T deserialize(Data<byte[]> data) {
        if (data.getType() == null || data.getType().equals(Void.class.getName())) {
            return (T) JsonUtils.fromJson(data.getValue(), Object.class);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> type = Class.forName(data.getType(), false, loader == null ? getClass().getClassLoader() : loader);
        return (T) JsonUtils.fromJson(data.getValue(), type);
    }

    public SerializedDocument toDocument(Object value, String id, String collection, Instant timestamp, Instant end) {
        return SerializedDocument.fromValue(serialize(value), value, id, collection, timestamp, end);
    }
}
