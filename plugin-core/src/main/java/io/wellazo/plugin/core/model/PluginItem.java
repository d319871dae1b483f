/*
 * Pairs a found plugin file's type with its path, both set once in the constructor and afterwards
 * only read.
 */
package io.wellazo.plugin.core.model;

/**
 * 插件项：插件路径下找到的一个文件
 */
public class PluginItem {
    /**
     * 文件类型，如 "jar"
     */
    private String type;

    /**
     * 文件路径
     */
    private String path;

    public PluginItem(String type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
