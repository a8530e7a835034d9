// Stand-in for the platform SDK: reads properties from system properties, environment variables and Spring.
package io.norveto.sdk.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.springframework.core.env.PropertyResolver;

/**
 * Static, so it works before Norveto exists (for example in Spring conditions). Lookup order: system properties,
 * environment variables (also under the upper-case name with '.' and '-' turned into '_'), the Spring environment
 * once the application context has handed it over, then application.properties on the classpath.
 */
public final class ApplicationProperties {
    private static volatile PropertyResolver springEnvironment;
    private static volatile Properties classpathProperties;

    private ApplicationProperties() {
    }

    /** Called by the Spring configuration so properties from Spring sources are seen too. */
    public static void setSpringEnvironment(PropertyResolver environment) {
        springEnvironment = environment;
    }

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        if (value == null) {
            value = System.getenv(name.replace('.', '_').replace('-', '_').toUpperCase(Locale.ROOT));
        }
        PropertyResolver environment = springEnvironment;
        if (value == null && environment != null) {
            value = environment.getProperty(name);
        }
        if (value == null) {
            value = classpathProperties().getProperty(name);
        }
        return value;
    }

    public static String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** Null when unset. */
    public static Integer getIntegerProperty(String name) {
        String value = getProperty(name);
        return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
    }

    public static int getIntegerProperty(String name, int defaultValue) {
        Integer value = getIntegerProperty(name);
        return value == null ? defaultValue : value;
    }

    /** Fails when the property is unset or blank. */
    public static String requireProperty(String name) {
        String value = getProperty(name);
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Property " + name + " is required but not set");
        }
        return value;
    }

    private static Properties classpathProperties() {
        Properties properties = classpathProperties;
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = ApplicationProperties.class.getClassLoader()
                    .getResourceAsStream("application.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException ignored) {
                // no readable application.properties
            }
            classpathProperties = properties;
        }
        return properties;
    }
}
