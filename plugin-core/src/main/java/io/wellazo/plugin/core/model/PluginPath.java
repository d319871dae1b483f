/*
 * Holds the two plugin search locations: the bundle folder under the application home and the
 * external path read from configuration. The external path may list several directories separated
 * by commas.
 */
package io.wellazo.plugin.core.model;

/**
 * 插件路径类
 */
public class PluginPath {
    /**
     * bundle文件夹路径
     */
    private String bundlePluginPath;

    /**
     * 外部插件路径
     */
    private String extPluginPath;

    public PluginPath() {
    }

    public PluginPath(String bundlePluginPath, String extPluginPath) {
        this.bundlePluginPath = bundlePluginPath;
        this.extPluginPath = extPluginPath;
    }

    public String getBundlePluginPath() {
        return bundlePluginPath;
    }

    public void setBundlePluginPath(String bundlePluginPath) {
        this.bundlePluginPath = bundlePluginPath;
    }

    public String getExtPluginPath() {
        return extPluginPath;
    }

    public void setExtPluginPath(String extPluginPath) {
        this.extPluginPath = extPluginPath;
    }
}
