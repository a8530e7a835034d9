// Stand-in for the platform SDK: Spring wiring that builds Norveto once all beans exist and registers the beans' handlers.
package io.norveto.sdk.configuration.spring;

import io.norveto.sdk.Norveto;
import io.norveto.sdk.configuration.ApplicationProperties;
import io.norveto.sdk.configuration.NorvetoBuilder;
import io.norveto.sdk.tracking.handling.HandlerInspector;

import lombok.extern.slf4j.Slf4j;

import platform.ResourceMetricsService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

/**
 * Provides the NorvetoBuilder bean. After every singleton is created (so @Autowired customizers of the builder have
 * run) and before ApplicationRunners run, it builds Norveto, registers every bean with handler methods (web routes,
 * @Consumer trackers, local and tracked handlers) and starts the web gateway. On context close it closes Norveto,
 * which runs the beforeShutdown hooks first.
 */
@Configuration
public class NorvetoSpringConfig implements EnvironmentAware {

    @Override
    public void setEnvironment(Environment environment) {
        ApplicationProperties.setSpringEnvironment(environment);
    }

    /** Hands the environment over before any bean is created, so beans built early (the Client) see Spring properties. */
    @Bean
    public static BeanFactoryPostProcessor norvetoProperties(Environment environment) {
        ApplicationProperties.setSpringEnvironment(environment);
        return beanFactory -> {
        };
    }

    @Bean
    public NorvetoBuilder norvetoBuilder() {
        return new NorvetoBuilder();
    }

    @Bean
    public static NorvetoLifecycle norvetoLifecycle(ConfigurableListableBeanFactory beanFactory) {
        return new NorvetoLifecycle(beanFactory);
    }

    @Slf4j
    public static class NorvetoLifecycle implements SmartInitializingSingleton, ApplicationListener<ContextClosedEvent>,
            DisposableBean {
        private final ConfigurableListableBeanFactory beanFactory;
        private Norveto norveto;

        NorvetoLifecycle(ConfigurableListableBeanFactory beanFactory) {
            this.beanFactory = beanFactory;
        }

        @Override
        public void afterSingletonsInstantiated() {
            norveto = beanFactory.getBean(NorvetoBuilder.class).build();
            norveto.apply(n -> {
                for (String name : beanFactory.getSingletonNames()) {
                    Object bean = beanFactory.getSingleton(name);
                    if (bean == null || bean == this) {
                        continue;
                    }
                    Class<?> type = ClassUtils.getUserClass(bean);
                    if (type.getName().startsWith("org.springframework.") || type.getName().startsWith("java.")) {
                        continue;
                    }
                    try {
                        if (HandlerInspector.hasHandlers(type)) {
                            n.register(bean, type);
                            log.info("Registered handlers of bean {} ({})", name, type.getSimpleName());
                        }
                    } catch (LinkageError e) {
                        log.debug("Skipped bean {}: {}", name, e.toString());
                    }
                }
                // The platform service that answers GetResourceMetrics runs beside the application.
                ResourceMetricsService resources = new ResourceMetricsService();
                n.registerHandlers(resources);
                n.beforeShutdown(resources::close);
                n.startWebGateway();
                return null;
            });
        }

        @Override
        public void onApplicationEvent(ContextClosedEvent event) {
            close();
        }

        @Override
        public void destroy() {
            close();
        }

        private synchronized void close() {
            if (norveto != null) {
                norveto.close();
                norveto = null;
                // A closed context's properties must not be seen by what runs after it in this JVM.
                ApplicationProperties.setSpringEnvironment(null);
            }
        }
    }
}
