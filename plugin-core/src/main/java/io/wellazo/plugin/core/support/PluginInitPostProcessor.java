/*
 * Runs as a Spring bean factory post-processor: it hands the factory to BeanFactoryContext if that
 * holder is still empty, then starts plugin loading through the PluginLoaderProcessor instance.
 */
package io.wellazo.plugin.core.support;

import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.plugin.core.process.PluginLoaderProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("PluginPostProcessor")
@DependsOn({"AppHomeConfiguration"})

public class PluginInitPostProcessor implements BeanFactoryPostProcessor {
    public static final Logger logger = LoggerFactory.getLogger(PluginInitPostProcessor.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Only a DefaultListableBeanFactory is stored, and an existing one is never replaced.
        // Plugins load either way.
        if (beanFactory instanceof DefaultListableBeanFactory defaultListableBeanFactory){
            if (BeanFactoryContext.getBeanFactory()==null)
                //上下文中尚无beanFactory时注入
                BeanFactoryContext.setBeanFactory(defaultListableBeanFactory);
        }

        // The processor comes from its static getInstance rather than from the bean factory, whose
        // ordinary beans do not exist yet at this point.
        PluginLoaderProcessor pluginLoaderProcessor = PluginLoaderProcessor.getInstance();
        // This runs during context refresh, before ordinary singletons are created.
        pluginLoaderProcessor.load(false);

    }
}
