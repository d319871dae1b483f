/*
 * Exposes plugin lifecycle operations over HTTP as three POST endpoints under /pluginLoader. Each
 * delegates to the shared PluginLoaderProcessor and returns an empty Result only if that call
 * completes without throwing.
 */
package io.wellazo.plugin.core.controller;

import io.wellazo.core.Result;
import io.wellazo.plugin.core.process.PluginLoaderProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path="/pluginLoader")
public class PluginLoaderController {
    private static Logger logger = LoggerFactory.getLogger(PluginLoaderController.class);

    /**
     * Shares the instance from getInstance, so load, unload and reload act on one processor's
     * state across requests.
     */
    PluginLoaderProcessor pluginLoaderProcessor = PluginLoaderProcessor.getInstance();

    @RequestMapping(path="/load", method= {RequestMethod.POST})
    public Result<Void> load() {
        // Passes true through to the processor; what the flag selects is decided inside
        // PluginLoaderProcessor.load.
        pluginLoaderProcessor.load(true);
        return Result.ok();
    }

    @RequestMapping(path="/unload", method= {RequestMethod.POST})
    public Result<Void> unload() {
        pluginLoaderProcessor.unload();
        return Result.ok();
    }

    @RequestMapping(path="/reload", method= {RequestMethod.POST})
    public Result<Void> reload() {
        // A single request, so callers need not sequence unload and load themselves.
        pluginLoaderProcessor.reload();
        return Result.ok();
    }

}
