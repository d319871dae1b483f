/*
 * Holds the current plugin's path, configuration and base entity in static fields, so one set is
 * shared by all code that uses this class. Each getter returns null until its setter is called;
 * pluginEntity is also public and may be assigned directly.
 */
package io.wellazo.plugin.core.support;

import io.wellazo.plugin.core.model.PluginConfig;
import io.wellazo.plugin.core.model.PluginEntity;
import io.wellazo.plugin.core.model.PluginPath;

/**
 * 插件上下文
 */
public class PluginContext {


    private  static PluginPath pluginPath;

    private static PluginConfig pluginConfig;

    /**
     * 插件基础信息
     */
    public static PluginEntity pluginEntity;


    public static PluginPath getPluginPath() {
        return pluginPath;
    }

    public static void setPluginPath(PluginPath pluginPath) {
        PluginContext.pluginPath = pluginPath;
    }

    public static PluginEntity getPluginEntity() {
        return pluginEntity;
    }

    public static void setPluginEntity(PluginEntity pluginEntity) {
        PluginContext.pluginEntity = pluginEntity;
    }

    public static PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public static void setPluginConfig(PluginConfig pluginConfig) {
        PluginContext.pluginConfig = pluginConfig;
    }
}
