/*
 * Serves the current plugin configuration over HTTP: a POST to /pluginConfig/getPluginConfig asks
 * the shared PluginConfigProcessor for the PluginConfig it holds and wraps it in a Result.
 */
package io.wellazo.plugin.core.controller;

import io.wellazo.core.Result;
import io.wellazo.plugin.core.model.PluginConfig;
import io.wellazo.plugin.core.process.PluginConfigProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path="/pluginConfig")
public class PluginConfigController {
    private static Logger logger = LoggerFactory.getLogger(PluginConfigController.class);

    /**
     * Uses the single processor returned by getInstance instead of an injected bean, so this
     * controller reads the same state that loading fills in.
     */
    PluginConfigProcessor pluginConfigProcessor = PluginConfigProcessor.getInstance();

    @RequestMapping(path="/getPluginConfig", method= {RequestMethod.POST})
    public Result<PluginConfig> getPluginConfig() {
        // Returns whatever PluginContext currently holds; unloadConfig passes null to it, so a
        // request after unloading may carry no configuration.
        PluginConfig pluginConfig = pluginConfigProcessor.getPluginConfig();
        return Result.ok(pluginConfig);
    }

}
