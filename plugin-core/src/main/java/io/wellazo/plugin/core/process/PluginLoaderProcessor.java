/*
 * Sequences plugin configuration and installation through one shared instance. load reads the
 * configuration and then installs. unload clears the configuration first and then uninstalls.
 * reload runs unload followed by load.
 */
package io.wellazo.plugin.core.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件加载处理类
 */
public class PluginLoaderProcessor {
    private static Logger logger = LoggerFactory.getLogger(PluginLoaderProcessor.class);

    private static PluginLoaderProcessor instance = new PluginLoaderProcessor();

    private PluginConfigProcessor pluginConfigProcessor = PluginConfigProcessor.getInstance();

    private PluginInstallProcessor pluginInstallProcessor = PluginInstallProcessor.getInstance();

    private PluginLoaderProcessor() {
    }

    public static PluginLoaderProcessor getInstance() {
        return instance;
    }

    /**
     * 加载插件
     * @param includeWeb
     */
    public void load(boolean includeWeb){
        logger.info("plugin load...");
        pluginConfigProcessor.loadConfig();

        pluginInstallProcessor.install(includeWeb);
    }

    /**
     * 卸载插件
     */
    public void unload(){
        logger.info("plugin unload...");
        pluginConfigProcessor.unloadConfig();
        pluginInstallProcessor.uninstall();
    }

    /**
     * 重新加载插件
     */
    public void reload(){
        logger.info("plugin reload...");
        unload();
        // reload always passes true, so controller and static resource mappings are rebuilt even
        // if an earlier load skipped them.
        load(true);
    }
}
