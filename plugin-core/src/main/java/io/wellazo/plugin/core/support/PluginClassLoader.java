/*
 * Loads plugin jars and remembers the classes resolved through them so they can be dropped
 * together. loadUrl reads a jar's manifest and adds the jar to the search path. loadPluginClass
 * resolves names parent-first and records them in pluginClassMap. unload empties that map and
 * closes the loader. Jars must be added before their classes are requested.
 */
package io.wellazo.plugin.core.support;

import io.wellazo.core.exception.SystemException;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 插件类加载器
 *
 * 可以加载jar文件
 */
public class PluginClassLoader extends URLClassLoader {
    private static Logger logger = LoggerFactory.getLogger(PluginClassLoader.class);

    /**
     * Keyed by requested name, so loading the same name again overwrites the earlier entry.
     * Because this map is concurrent, unload can remove entries while iterating over it; a map
     * passed to setPluginClassMap must allow that too.
     */
    private Map<String,Class<?>> pluginClassMap = new ConcurrentHashMap<>();

    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    //获取插件包数据
    public Map<String, Class<?>> getPluginClassMap() {
        return pluginClassMap;
    }

    public void setPluginClassMap(Map<String, Class<?>> pluginClassMap) {
        this.pluginClassMap = pluginClassMap;
    }


    /**
     * 加载一个jar
     * @param url jar 文件url
     */
    public void loadUrl(URL url){
        try {
            URLConnection uc = url.openConnection();//插件项目的url对应的链接
            if (uc instanceof JarURLConnection connection) {
                // With caching off, the JarFile opened here is not shared, so closing it below
                // releases only this connection's handle.
                uc.setUseCaches(false);
                connection.getManifest();//读取插件包的清单信息
                connection.getJarFile().close();
            }
            this.addURL(url);
        }catch (Exception e ){
            throw new SystemException(e) ;
        }
    }

    /**
     *  加载插件包内的类
     * @param name 类名
     * @return 类
     */
    public Class<?>  loadPluginClass(String name) throws ClassNotFoundException {
        Class<?> clz = super.loadClass(name);//将不同的class 数据加载为一个类
        pluginClassMap.put(name,clz);//放入插件类集合
        return clz ;
    }

    /**
     * 卸载插件类和包
     */
    public void unload() {
        try {
            for (Map.Entry<String, Class<?>> entry : pluginClassMap.entrySet()) {
                String className = entry.getKey();//获取key
                pluginClassMap.remove(className);
            }

            this.close();

        }catch (Exception e){
            throw new SystemException(e);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        System.out.println("");
    }
}
