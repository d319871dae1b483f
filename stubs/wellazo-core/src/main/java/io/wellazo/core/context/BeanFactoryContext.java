/*
 * Stand-in for BeanFactoryContext of the maker's io.wellazo.core library, which no registry
 * serves: only the members this project calls.
 */
package io.wellazo.core.context;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Holds the running bean factory for the whole JVM.
 */
public class BeanFactoryContext {
    private static DefaultListableBeanFactory beanFactory;

    /**
     * The stored bean factory, or null before one is set.
     */
    public static DefaultListableBeanFactory getBeanFactory() {
        return beanFactory;
    }

    public static void setBeanFactory(DefaultListableBeanFactory beanFactory) {
        BeanFactoryContext.beanFactory = beanFactory;
    }
}
