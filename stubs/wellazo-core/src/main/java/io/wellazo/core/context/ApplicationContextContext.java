/*
 * Stand-in for ApplicationContextContext of the maker's io.wellazo.core library, which no registry
 * serves: only the members this project calls.
 */
package io.wellazo.core.context;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Holds the running application context for the whole JVM. AppHomeConfiguration sets it.
 */
public class ApplicationContextContext {
    private static ConfigurableApplicationContext applicationContext;

    /**
     * The stored context, or null before AppHomeConfiguration has run.
     */
    public static ConfigurableApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(ConfigurableApplicationContext applicationContext) {
        ApplicationContextContext.applicationContext = applicationContext;
    }
}
