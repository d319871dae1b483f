/*
 * Holds the parsed plugin.json contents as untyped maps, one list for jars found in the bundle
 * folder and one for jars from the external path.
 */
package io.wellazo.plugin.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PluginConfig {
    /**
     * bundle文件夹配置内容
     */
    private List<Map> bundle = new ArrayList<>();

    /**
     * 外部路径插件配置内容
     */
    private List<Map> ext = new ArrayList<>();

    public PluginConfig() {
    }

    public PluginConfig(List<Map> bundleConfigItemList, List<Map> extConfigItemList) {
        // Stores the lists as given, so a null argument replaces the empty default.
        this.bundle = bundleConfigItemList;
        this.ext = extConfigItemList;
    }

    public List<Map> getBundle() {
        return bundle;
    }

    public void setBundle(List<Map> bundle) {
        this.bundle = bundle;
    }

    public List<Map> getExt() {
        return ext;
    }

    public void setExt(List<Map> ext) {
        this.ext = ext;
    }

}
