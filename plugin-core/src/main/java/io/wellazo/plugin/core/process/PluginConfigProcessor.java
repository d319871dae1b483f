/*
 * Finds plugin jars and reads their plugin.json descriptors, keeping each result in PluginContext.
 * loadConfig runs three steps in a fixed order. parsePluginPath stores a PluginPath,
 * parsePluginEntity reads it to list the jar files in each directory, and parsePluginConfig reads
 * that entity to open each jar and parse its plugin.json into a map. Each step reads what the
 * previous one stored, and unloadConfig clears all three values. One instance is created eagerly
 * and shared through getInstance.
 */
package io.wellazo.plugin.core.process;

import com.alibaba.fastjson.JSON;

import io.wellazo.core.context.AppHomeContext;
import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.core.exception.ApplicationException;
import io.wellazo.core.exception.SystemException;
import io.wellazo.core.property.PropertyReader;
import io.wellazo.core.utils.FileUtils;
import io.wellazo.plugin.core.model.PluginConfig;
import io.wellazo.plugin.core.model.PluginEntity;
import io.wellazo.plugin.core.model.PluginItem;
import io.wellazo.plugin.core.model.PluginPath;
import io.wellazo.plugin.core.support.PluginContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.util.StringUtils;

public class PluginConfigProcessor {
    private static PluginConfigProcessor instance = new PluginConfigProcessor();

    public static PluginConfigProcessor getInstance() {
        return instance;
    }

    public PluginConfig getPluginConfig() {
        return PluginContext.getPluginConfig();
    }

    public void loadConfig() {
        parsePluginPath();
        parsePluginEntity();
        parsePluginConfig();
    }

    public void unloadConfig() {
        PluginContext.setPluginPath(null);
        PluginContext.setPluginConfig(null);
        PluginContext.setPluginEntity(null);
    }

    /**
     * 解析插件路径，1、固定的bundle文件夹 2、配置路径
     */
    public void parsePluginPath() {
        //bundle文件夹路径
        String bundlePluginPath = AppHomeContext.getAppHome() + "/plugin";

        //从配置中获取插件路径
        DefaultListableBeanFactory beanFactory = BeanFactoryContext.getBeanFactory();
        // plugin.path is required; a missing or empty value stops loading with
        // ApplicationException before any PluginPath is stored.
        String extPluginPath = PropertyReader.parseProperty(beanFactory, "plugin.path");
        if(StringUtils.isEmpty(extPluginPath)) {
            throw new ApplicationException("plugin path not found.");
        }
        FileUtils.createDirRecursionIfNotExist(extPluginPath);

        //创建插件路径对象
        PluginPath pluginPath = new PluginPath(bundlePluginPath, extPluginPath);

        //设置路径
        PluginContext.setPluginPath(pluginPath);
    }

    /**
     * 解析插件实体，包括2类路径
     */
    void parsePluginEntity() {
        // Depends on parsePluginPath having run; if this returns null, the getters below throw
        // NullPointerException.
        PluginPath pluginPath = PluginContext.getPluginPath();

        //解析bundle路径
        List<PluginItem> bundlePluginItems = doParsePluginItemsFromPath(pluginPath.getBundlePluginPath());
        //解析外部路径
        List<PluginItem> extPluginItems = doParsePluginItemsFromPath(pluginPath.getExtPluginPath());

        PluginEntity pluginEntity = new PluginEntity(bundlePluginItems, extPluginItems);
        PluginContext.setPluginEntity(pluginEntity);
    }

    /**
     * 解析实体
     */
    List<PluginItem> doParsePluginItemsFromPath(String pluginPath) {
        List<PluginItem> pluginItems = new ArrayList<PluginItem>();

        // Splitting lets one setting name several directories, so "/a,/b" gives ["/a", "/b"]. The
        // array is empty only when the string holds nothing but commas, such as ",,".
        String[] paths = pluginPath.split(",");
        if(paths == null || paths.length == 0) {
            return pluginItems;
        }

        //遍历每一个目录
        for(String path : paths) {
            File file = new File(path);

            //如果目录存在，按照文件名后缀加载jar
            if(file.exists() && file.isDirectory()) {
                // Only direct children are examined, in the order File.list returns them. The
                // suffix test ignores case, but the path keeps the original name, so "/p" with
                // "A.JAR" becomes "/p/A.JAR".
                for (String filePath : file.list()) {
                    String lowerFilePath = filePath.toLowerCase();
                    if (lowerFilePath.endsWith(".jar")) {
                        PluginItem pluginItem = new PluginItem("jar", path + "/" + filePath);
                        pluginItems.add(pluginItem);
                    }
                }
            }
        }


        return pluginItems;
    }

    /**
     * 解析插件实体中的plugin.json文件
     */
    List<Map> doParsePluginConfigItems(List<PluginItem> entityItems){
        List<Map> configItems = new ArrayList<>();

        for(PluginItem entityItem : entityItems) {
            //1. 定义URL, 加载plugin.json配置文件
            URLClassLoader urlClassLoader = null;
            try {
                String jarPath = entityItem.getPath();
                URL url = new URL("file:".concat(jarPath));
                // A separate loader per jar lets each one be closed on its own. It asks its parent
                // loader first, so a plugin.json on the application classpath is found before the
                // jar's own.
                urlClassLoader = new URLClassLoader(new URL[]{url});

                //2. 加载资源
                InputStream stream = urlClassLoader.getResourceAsStream("plugin.json");
                // Jars without plugin.json are skipped, so the result can be shorter than
                // entityItems and its positions need not match theirs.
                if(stream == null) {
                    continue;
                }

                //2.1 开始读取配置文件内容，生成配置
                String jsonText = parseJsonText(stream);
                // Parse errors are not caught here, so one bad descriptor ends the whole scan.
                Map jsonMap = JSON.parseObject(jsonText, Map.class);
                configItems.add(jsonMap);
            } catch (MalformedURLException e) {
                // Any IO failure stops the loop, and descriptors gathered so far are discarded.
                throw new SystemException(e);
            }catch (IOException e){
                throw new SystemException(e);
            }finally {
                //3. 资源使用完必须释放，否则操作文件出现异常
                if(urlClassLoader != null) {
                    try{
                        urlClassLoader.close();
                    }catch (IOException e) {
                        throw new SystemException(e);
                    }
                }
            }
        }

        return configItems;
    }

    /**
     * 解析流
     */
    String parseJsonText(InputStream stream){
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset. Lines are joined without separators, so
        // '{"a":' and '1}' become '{"a":1}'.
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        }catch (IOException e) {
            throw new SystemException(e);
        }

        return sb.toString();
    }

    /**
     * 解析plugin lib文件夹下plugin.json配置文件
     */
    void parsePluginConfig() {
        // Requires parsePluginEntity to have stored an entity first. Bundle and external lists are
        // read separately so the config keeps the same split.
        PluginEntity pluginEntity = PluginContext.getPluginEntity();

        List<Map> bundleConfigItems = doParsePluginConfigItems(pluginEntity.getBundleItemList());
        List<Map> extConfigItems = doParsePluginConfigItems(pluginEntity.getExtItemList());

        PluginConfig pluginConfig = new PluginConfig(bundleConfigItems, extConfigItems);

        //设置
        PluginContext.setPluginConfig(pluginConfig);
    }
}
