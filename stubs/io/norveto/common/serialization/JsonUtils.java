// Stand-in for the platform SDK: the shared JSON mapper; reading Object resolves a root-level "@class" property.
package io.norveto.common.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleDeserializers;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import io.norveto.sdk.modeling.Id;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public final class JsonUtils {
    private static final String TYPE_PROPERTY = "@class";

    public static final ObjectMapper reader = createMapper();

    private static volatile Map<String, String> registeredTypes;

    private JsonUtils() {
    }

    @SneakyThrows
    public static <T> T fromJson(byte[] json, Class<T> type) {
        return reader.readValue(json, type);
    }

    @SneakyThrows
    public static <T> T fromJson(String json, Class<T> type) {
        return reader.readValue(json, type);
    }

    @SneakyThrows
    public static <T> T fromJson(byte[] json, Type type) {
        return reader.readValue(json, reader.constructType(type));
    }

    @SneakyThrows
    public static JsonNode readTree(String json) {
        return reader.readTree(json);
    }

    @SneakyThrows
    @SuppressWarnings("unchecked")
    public static <T extends JsonNode> T readTree(byte[] json) {
        return (T) reader.readTree(json);
    }

    @SneakyThrows
    public static String asJson(Object value) {
        return reader.writeValueAsString(value);
    }

    @SneakyThrows
    public static String asPrettyJson(Object value) {
        return reader.writerWithDefaultPrettyPrinter().writeValueAsString(value);
    }

    @SneakyThrows
    public static byte[] asBytes(Object value) {
        return reader.writeValueAsBytes(value);
    }

    public static <T> T convertValue(Object value, Class<T> type) {
        return convertValue(value, (Type) type);
    }

    @SneakyThrows
    public static <T> T convertValue(Object value, Type type) {
        JavaType javaType = reader.constructType(type);
        if (value instanceof String s) {
            try {
                return reader.readValue(s, javaType);
            } catch (JsonProcessingException notJson) {
                return reader.convertValue(s, javaType);
            }
        }
        if (value instanceof byte[] b) {
            return reader.readValue(b, javaType);
        }
        if (value instanceof JsonNode node) {
            return reader.treeToValue(node, javaType);
        }
        return reader.convertValue(value, javaType);
    }

    private static ObjectMapper createMapper() {
        SimpleModule module = new SimpleModule("stand-in");
        module.addSerializer(new IdSerializer());
        module.setDeserializers(new SimpleDeserializers() {
            @Override
            public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                            BeanDescription beanDesc) {
                Class<?> raw = type.getRawClass();
                if (raw == Object.class) {
                    return new RootTypedDeserializer();
                }
                if (Id.class.isAssignableFrom(raw)) {
                    return new IdDeserializer(raw);
                }
                return null;
            }
        });
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .registerModule(new Jdk8Module())
                .registerModule(new ParameterNamesModule())
                .registerModule(module)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
    }

    /* Id: written as its functional id, read back into the concrete subclass. */

    @SuppressWarnings("rawtypes")
    private static class IdSerializer extends StdSerializer<Id> {
        IdSerializer() {
            super(Id.class);
        }

        @Override
        public void serialize(Id value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeString(value.getFunctionalId());
        }
    }

    private static class IdDeserializer extends StdDeserializer<Object> {
        private final Constructor<?> constructor;

        IdDeserializer(Class<?> type) {
            super(type);
            try {
                constructor = type.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException("Id type needs a String constructor: " + type.getName(), e);
            }
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String value = p.getValueAsString();
            if (value == null) {
                return ctxt.handleUnexpectedToken(handledType(), p);
            }
            try {
                return constructor.newInstance(value);
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot create " + handledType().getName(), e);
            }
        }
    }

    /* Object: a root-level "@class" names the type; everything else stays plain JSON values. */

    private static class RootTypedDeserializer extends StdDeserializer<Object> {
        RootTypedDeserializer() {
            super(Object.class);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            boolean root = isRootObject(p);
            JsonNode node = ctxt.readTree(p);
            if (root && node instanceof ObjectNode object && object.path(TYPE_PROPERTY).isTextual()) {
                Class<?> type = resolveType(object.get(TYPE_PROPERTY).asText());
                ObjectNode copy = object.deepCopy();
                copy.remove(TYPE_PROPERTY);
                return ctxt.readTreeAsValue(copy, type);
            }
            return plain(node);
        }

        private static boolean isRootObject(JsonParser p) {
            if (p.currentToken() != JsonToken.START_OBJECT) {
                return false;
            }
            JsonStreamContext parent = p.getParsingContext().getParent();
            return parent == null || parent.inRoot();
        }
    }

    private static Object plain(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        if (node.isObject()) {
            Map<String, Object> result = new LinkedHashMap<>();
            node.properties().forEach(e -> result.put(e.getKey(), plain(e.getValue())));
            return result;
        }
        if (node.isArray()) {
            List<Object> result = new ArrayList<>();
            node.forEach(e -> result.add(plain(e)));
            return result;
        }
        if (node.isNumber()) {
            return node.numberValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        if (node.isBinary()) {
            return node.asText();
        }
        if (node.isPojo()) {
            return ((com.fasterxml.jackson.databind.node.POJONode) node).getPojo();
        }
        return node.asText();
    }

    /* Type names: a full class name, or the simple name of a class under a package annotated @RegisterType. */

    private static Class<?> resolveType(String name) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = JsonUtils.class.getClassLoader();
        }
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException notFullName) {
            String className = registeredTypes().get(name);
            if (className != null) {
                try {
                    return Class.forName(className, false, loader);
                } catch (ClassNotFoundException ignored) {
                    // fall through
                }
            }
            throw new IOException("Unknown type: " + name);
        }
    }

    private static Map<String, String> registeredTypes() {
        Map<String, String> result = registeredTypes;
        if (result == null) {
            synchronized (JsonUtils.class) {
                result = registeredTypes;
                if (result == null) {
                    registeredTypes = result = scanRegisteredTypes();
                }
            }
        }
        return result;
    }

    private static Map<String, String> scanRegisteredTypes() {
        List<String> classNames = new ArrayList<>();
        Set<Path> visited = new HashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) {
                listClasses(Path.of(entry).toAbsolutePath().normalize(), classNames, visited);
            }
        }
        List<String> packages = new ArrayList<>();
        for (String className : classNames) {
            if (className.endsWith(".package-info")) {
                String packageName = className.substring(0, className.length() - ".package-info".length());
                try {
                    Class<?> info = Class.forName(className, false, JsonUtils.class.getClassLoader());
                    if (info.isAnnotationPresent(RegisterType.class)) {
                        packages.add(packageName);
                    }
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not loadable here
                }
            }
        }
        Map<String, String> result = new HashMap<>();
        for (String className : classNames) {
            String packageName = className.contains(".") ? className.substring(0, className.lastIndexOf('.')) : "";
            boolean registered = packages.stream()
                    .anyMatch(p -> packageName.equals(p) || packageName.startsWith(p + "."));
            if (registered && !className.endsWith("package-info")) {
                String simpleName = className.substring(className.lastIndexOf('.') + 1);
                simpleName = simpleName.substring(simpleName.lastIndexOf('$') + 1);
                if (!simpleName.isEmpty() && !Character.isDigit(simpleName.charAt(0))) {
                    result.putIfAbsent(simpleName, className);
                }
            }
        }
        return result;
    }

    /* Lists the classes of a directory or jar; a jar's manifest Class-Path (as in launcher jars) is followed. */
    private static void listClasses(Path entry, List<String> classNames, Set<Path> visited) {
        if (!visited.add(entry)) {
            return;
        }
        if (Files.isDirectory(entry)) {
            try (Stream<Path> files = Files.walk(entry)) {
                files.filter(f -> f.toString().endsWith(".class"))
                        .forEach(f -> classNames.add(toClassName(entry.relativize(f).toString().replace(File.separatorChar, '/'))));
            } catch (IOException ignored) {
                // unreadable entry
            }
        } else if (Files.isRegularFile(entry) && entry.toString().endsWith(".jar")) {
            List<Path> linked = new ArrayList<>();
            try (JarFile jar = new JarFile(entry.toFile())) {
                jar.stream().map(e -> e.getName())
                        .filter(n -> n.endsWith(".class"))
                        .map(n -> n.startsWith("BOOT-INF/classes/") ? n.substring("BOOT-INF/classes/".length()) : n)
                        .forEach(n -> classNames.add(toClassName(n)));
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (classPath != null) {
                    for (String link : classPath.trim().split("\\s+")) {
                        try {
                            linked.add(Path.of(entry.getParent().toUri().resolve(link)).normalize());
                        } catch (RuntimeException ignored) {
                            // not a file location
                        }
                    }
                }
            } catch (IOException ignored) {
                // unreadable entry
            }
            linked.forEach(path -> listClasses(path, classNames, visited));
        }
    }

    private static String toClassName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
