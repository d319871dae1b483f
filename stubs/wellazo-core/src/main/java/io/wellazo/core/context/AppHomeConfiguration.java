/*
 * Stand-in for AppHomeConfiguration of the maker's io.wellazo.core library, which no registry
 * serves. It is a Spring Boot auto-configuration, so an application with this library on its
 * classpath gets the bean "AppHomeConfiguration" without naming it.
 */
package io.wellazo.core.context;

import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Sets the app home and the application context as soon as the bean is created, so that a bean
 * factory post-processor that depends on it finds both.
 */
@AutoConfiguration("AppHomeConfiguration")
public class AppHomeConfiguration implements ApplicationContextAware {
    /**
     * The setting that names the app home; the working folder is taken when it is unset.
     */
    public static final String APP_HOME_PROPERTY = "app.home";

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        AppHomeContext.setAppHome(applicationContext.getEnvironment()
                .getProperty(APP_HOME_PROPERTY, System.getProperty("user.dir")));
        ApplicationContextContext.setApplicationContext((ConfigurableApplicationContext) applicationContext);
    }
}
