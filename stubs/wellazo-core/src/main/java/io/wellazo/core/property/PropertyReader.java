/*
 * Stand-in for PropertyReader of the maker's io.wellazo.core library, which no registry serves:
 * only the members this project calls.
 */
package io.wellazo.core.property;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Reads settings from the Spring environment that the bean factory holds.
 */
public class PropertyReader {
    /**
     * The value of the setting, or null when it is unset.
     */
    public static String parseProperty(DefaultListableBeanFactory beanFactory, String key) {
        Environment environment = beanFactory.getBean(ConfigurableApplicationContext.ENVIRONMENT_BEAN_NAME,
                Environment.class);
        return environment.getProperty(key);
    }
}
