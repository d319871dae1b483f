/*
 * Once Spring hands this configuration bean the application context, it fetches the shared
 * PluginInstallProcessor instance and calls registeMvc on it; the context itself is not used.
 */
package io.wellazo.plugin.core.support;

import io.wellazo.plugin.core.process.PluginInstallProcessor;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginInitApplicationContextAware implements ApplicationContextAware {



    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        PluginInstallProcessor pluginInstallProcessor = PluginInstallProcessor.getInstance();

        pluginInstallProcessor.registeMvc();

    }
}
