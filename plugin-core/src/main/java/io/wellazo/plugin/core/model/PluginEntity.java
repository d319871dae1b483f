/*
 * Groups discovered plugin files into bundle-folder items and external-path items. It can merge
 * both into one list filtered to jar items.
 */
package io.wellazo.plugin.core.model;

import java.util.ArrayList;
import java.util.List;

public class PluginEntity {
    /**
     * bundle文件夹下的插件实体
     */
    private List<PluginItem> bundleItemList = new ArrayList<>();

    /**
     * 外部路径的插件实体
     */
    private List<PluginItem> extItemList = new ArrayList<>();

    public PluginEntity() {
    }

    public PluginEntity(List<PluginItem> bundleItemList, List<PluginItem> extItemList) {
        // Keeps the given lists as they are; a null list later makes getJarPluginItems throw in
        // addAll.
        this.bundleItemList = bundleItemList;
        this.extItemList = extItemList;
    }

    public List<PluginItem> getBundleItemList() {
        return bundleItemList;
    }

    public void setBundleItemList(List<PluginItem> bundleItemList) {
        this.bundleItemList = bundleItemList;
    }

    public List<PluginItem> getExtItemList() {
        return extItemList;
    }

    public void setExtItemList(List<PluginItem> extItemList) {
        this.extItemList = extItemList;
    }

    /**
     * Puts bundle items before external items, then keeps those whose type equals "jar" exactly,
     * case-sensitively. For example, bundle [a.jar] and ext [b.jar] give [a.jar, b.jar]. An item
     * with a null type throws NullPointerException.
     */
    public List<PluginItem> getJarPluginItems() {
        List<PluginItem> allItems = new ArrayList<>();
        allItems.addAll(bundleItemList);
        allItems.addAll(extItemList);

        List<PluginItem> result = new ArrayList<>();
        for(PluginItem pluginItem : allItems) {
            String fileType = pluginItem.getType();
            if(fileType.equals("jar")) {
                result.add(pluginItem);
            }
        }

        return result;
    }
}
