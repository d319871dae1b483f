package io.wellazo.plugin.starter;

import io.wellazo.plugin.core.support.PluginInitPostProcessor;

import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * @Description: 本地依赖项目启动（自动加载类）
 */
@Configuration
@Import({PluginInitPostProcessor.class})
@ComponentScan(basePackages = {"io.wellazo.plugin"})
@ServletComponentScan(basePackages = { "io.wellazo.plugin" })
public class PluginServerAutoConfiguration {

}
