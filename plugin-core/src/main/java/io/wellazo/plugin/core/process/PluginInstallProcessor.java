/*
 * Installs plugin jars into a running Spring application and later removes them, through one
 * shared instance. Install builds a PluginClassLoader over the plugin jars and hands every .class
 * entry to it. It then points the bean factory, the proxy-creating post-processors, the
 * application context and the current thread at that loader. Next it registers and instantiates
 * the annotated classes as beans. When includeWeb is set, it also maps their REST handler methods
 * and rebinds classpath static resource locations to the plugin loader. Uninstall undoes these
 * steps one class at a time, restores the parent loader everywhere and unloads the plugin loader,
 * so the pluginClassLoader field is the state every step shares.
 */
package io.wellazo.plugin.core.process;

import io.wellazo.core.context.ApplicationContextContext;
import io.wellazo.core.context.BeanFactoryContext;
import io.wellazo.core.exception.SystemException;
import io.wellazo.core.property.PropertyReader;
import io.wellazo.plugin.core.model.PluginEntity;
import io.wellazo.plugin.core.model.PluginItem;
import io.wellazo.plugin.core.support.PluginClassLoader;
import io.wellazo.plugin.core.support.PluginContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.annotation.AnnotationAwareAspectJAutoProxyCreator;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * 插件安装处理类
 */
public class PluginInstallProcessor {
    private static Logger logger = LoggerFactory.getLogger(PluginInstallProcessor.class);

    /**
     * Set by loadClasses and cleared by unloadClassLoader; registeBeans, registeMvc and uninstall
     * read it, so each needs loadClasses to have run since the last unload.
     */
    private PluginClassLoader pluginClassLoader = null;

    /**
     * Filled once by the constructor while the class initializes, so BeanFactoryContext must
     * already hold the factory when getInstance is first reached; later changes there are not seen
     * through this field.
     */
    private static DefaultListableBeanFactory beanFactory;

    private static List<Resource> defaultResources = null;

    private static PluginInstallProcessor instance = new PluginInstallProcessor();

    private PluginInstallProcessor() {
        if (beanFactory == null) {
            beanFactory = BeanFactoryContext.getBeanFactory();
        }
    }


    public static PluginInstallProcessor getInstance() {
        return instance;
    }


    /**
     * 安装
     */
    public void install(boolean includeWeb) {
        // Only logged; the value does not steer anything in install.
        String easEmbbedEnable = PropertyReader.parseProperty(beanFactory,"eas.embbed.enable");
        logger.info("eas.embbed.enable:{}",easEmbbedEnable);

        // Order matters: registeBeans and registeMvc read the class map and the loader that
        // loadClasses fills.
        loadClasses();

        registeBeans();

        // 独立项目时需要独立加载controller，mvc模式下会自动加载
        if (includeWeb) {
            // With includeWeb false, both controller URL mapping and the static resource rebinding
            // are skipped, since registeResourceMapping runs only from registeMvc.
            registeMvc();
        }

    }

    /**
     * 加载插件包中的类
     */
    void loadClasses() {
        //创建并注册类加载器

        //加载插件中class

        PluginEntity pluginEntity = PluginContext.getPluginEntity();
        List<PluginItem> pluginItems = pluginEntity.getJarPluginItems();

        URL[] urls = new URL[pluginItems.size()];
        for (int i = 0; i < pluginItems.size() ; i++) {
            PluginItem pluginItem = pluginItems.get(i);
            String filePath = pluginItem.getPath();
            // For a path /opt/plugins/a.jar this yields jar:file:/opt/plugins/a.jar!/, the jar
            // root URL that doLoadClasses later opens as a JarURLConnection.
            filePath = "jar:file:" + filePath + "!/";

            try {
                urls[i] = new URL(filePath);

            } catch (MalformedURLException e) {
                // A single malformed path aborts the whole install before any loader is created.
                throw  new SystemException(e);
            }
        }
        pluginClassLoader = new PluginClassLoader(urls,findParentClassLoader());

        //加载资源ClassPathResource使用
        for (URL url : urls){
            pluginClassLoader.loadUrl(url);
        }

        // Runs after the loader exists because each class is loaded through the pluginClassLoader
        // field.
        doLoadClasses(urls);


        // This local shadows the static beanFactory and is fetched again, so the loaders are set
        // on whatever factory BeanFactoryContext holds at this moment.
        DefaultListableBeanFactory beanFactory = BeanFactoryContext.getBeanFactory();
        // Bean classes named in definitions are now resolved through the plugin loader, so
        // definitions whose classes exist only in plugin jars can be instantiated.
        beanFactory.setBeanClassLoader(pluginClassLoader);
        beanFactory.setTempClassLoader(pluginClassLoader);

        List<BeanPostProcessor> beanPostProcessors = beanFactory.getBeanPostProcessors();
        if (beanPostProcessors!=null){
            for (BeanPostProcessor beanPostProcessor:beanPostProcessors){
                // Proxies these post-processors build around plugin beans must be defined in a
                // loader that can see the plugin classes.
                if (beanPostProcessor instanceof PersistenceExceptionTranslationPostProcessor processor){
                    processor.setProxyClassLoader(pluginClassLoader);
                }
                if (beanPostProcessor instanceof AnnotationAwareAspectJAutoProxyCreator autoProxyCreator){
                    autoProxyCreator.setProxyClassLoader(pluginClassLoader);
                }

            }
        }

        ConfigurableApplicationContext applicationContext = ApplicationContextContext.getApplicationContext();
        applicationContext.setClassLoader(pluginClassLoader);
        if (applicationContext instanceof AnnotationConfigServletWebServerApplicationContext ctx){
            ctx.setClassLoader(pluginClassLoader);
        }
        // Only the calling thread's context loader changes; other threads keep theirs.
        Thread.currentThread().setContextClassLoader(pluginClassLoader);

    }

    /**
     * 查找父类加载器
     * @return
     */
    ClassLoader findParentClassLoader(){
        // Resolves to the loader that loaded PluginClassLoader, falling back to the system loader
        // when that is the bootstrap loader (null); uninstall restores this same loader
        // everywhere.
        ClassLoader parent = PluginClassLoader.class.getClassLoader();
        if (parent == null) {
            parent = PluginClassLoader.class.getClassLoader();
        }
        if (parent == null) {
            parent = ClassLoader.getSystemClassLoader();
        }
        return parent;
    }

    /**
     * 加载类
     */
    void doLoadClasses(URL[] urls){
        try {
            for (URL url : urls) {
                // Each URL is a jar: URL built in loadClasses, so the cast holds.
                JarURLConnection jarURLConnection = (JarURLConnection) url.openConnection();
                // Not cached, so the jar file closed below is this scan's own.
                jarURLConnection.setUseCaches(false);
                JarFile jarFile = jarURLConnection.getJarFile();

                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    if (jarEntry.getName().endsWith(".class")) {
                        // Example: com/acme/Foo.class becomes com.acme.Foo and
                        // com/acme/Foo$Bar.class becomes com.acme.Foo$Bar, the binary names a
                        // class loader expects.
                        String className = jarEntry.getName().replace(".class", "").replaceAll("/", ".");
                        pluginClassLoader.loadPluginClass(className);
                    }
                }
                jarFile.close();
            }
        } catch (Exception e) {
            // Any failure, in opening a jar or in loading one class, stops the scan of all
            // remaining entries and jars.
            throw new SystemException(e);
        }
    }

    /**
     * 注册bean
     */
    void registeBeans(){

        // Holds the classes loadPluginClass recorded during doLoadClasses.
        Map<String, Class<?>> classMap = pluginClassLoader.getPluginClassMap();
        //逐个取出插件中的类,然后注册
        for (Map.Entry<String,Class<?>> classEntry : classMap.entrySet()) {
            String className = classEntry.getKey();

            Class clazz = classMap.get(className);

            // Only concrete classes carrying one of the stereotype annotations become beans.
            if (!isBeanClass(clazz)) continue;

            // The name comes from the class name alone, so an explicit name such as @Service("x")
            // is not used; com.acme.UserService gives userService, and URLService gives
            // uRLService.
            String beanName = getBeanName(className);

            // Built from the class alone, without reading annotations such as @Scope or @Lazy, so
            // every definition takes the builder's defaults.
            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(clazz);
            RootBeanDefinition beanDefinition = (RootBeanDefinition) beanDefinitionBuilder.getBeanDefinition();

            /**
             * 设置类对象界定,spring进行初始化时会根据泛型进行判断
             */
            beanDefinition.setTargetType(clazz);
            //处理泛型
            beanDefinition.setTargetType(ResolvableType.forClass(clazz));

            logger.info("registe plugin bean,clazz:{}", clazz.getName());

            // Two classes with the same simple name in different packages, such as a.UserDao and
            // b.UserDao, both map to userDao; whether the second replaces the first or fails
            // depends on the factory's overriding setting.
            beanFactory.registerBeanDefinition(beanName,beanDefinition);

            // For classes whose name contains this text, the new definition is read back both raw
            // and merged; a lookup failure is only logged and install continues.
            if (className.contains("WeChatCfgDao")){
                try {
                    beanFactory.getBeanDefinition(beanName);
                    beanFactory.getMergedBeanDefinition(beanName);
                } catch (NoSuchBeanDefinitionException e) {
                    logger.error("bd not found.",e);
                }
            }




            beanFactory.autowireBean(clazz);
        }

        //注册完成后初始化bean
        for (Map.Entry<String,Class<?>> classEntry : classMap.entrySet()) {
            // A second pass after every definition is registered, so getBean can satisfy
            // dependencies between plugin beans whatever the map's iteration order.
            String className = classEntry.getKey();

            Class clazz = classMap.get(className);

            if (!isBeanClass(clazz)) continue;

            String beanName = getBeanName(className);
            // Forces creation of each bean now, so construction or injection errors surface during
            // install rather than on first use.
            Object bean = beanFactory.getBean(beanName);
            if (logger.isDebugEnabled()) {
                logger.debug("bean:" + bean);
            }
        }
    }



    /**
     * 注册controller
     * 插件包的controller不会被 springa自动加载,需要手动触发url绑定.
     */
    public void registeMvc(){
        Map<String, Class<?>> classMap = pluginClassLoader.getPluginClassMap();
        //逐个取出插件中的类,然后注册
        for (Map.Entry<String,Class<?>> classEntry : classMap.entrySet()){
            String className = classEntry.getKey();
            Class clazz = classMap.get(className);

            if (!isBeanClass(clazz)) {
                continue;
            }

            // Only classes annotated directly with @RestController get URL mappings; @Controller
            // classes accepted by isBeanClass are registered as beans but not mapped here.
            RestController restController = (RestController)clazz.getAnnotation(RestController.class);
            if (restController==null) {
                continue;
            }

            logger.info("registe plugin controller,clazz:{}",clazz.getName());

            registeMvcMapping(beanFactory,clazz);
        }
        // Runs once after all controllers, even when the plugin has none.
        registeResourceMapping(beanFactory,pluginClassLoader);
    }

    /**
     * 注册mvc请求url
     */
    void registeMvcMapping(DefaultListableBeanFactory beanFactory, Class clazz) {
        // Needs exactly one RequestMappingHandlerMapping bean in the factory.
        RequestMappingHandlerMapping requestMappingHandlerMapping =
                beanFactory.getBean(RequestMappingHandlerMapping.class);
        // getMappingForMethod is protected, so it is reached by reflection; it combines type-level
        // and method-level mapping annotations and returns null for methods without them.
        Method getMappingForMethod = ReflectionUtils.findMethod(RequestMappingHandlerMapping.class,
                "getMappingForMethod",new Class[]{Method.class,Class.class});
        getMappingForMethod.setAccessible(true);

        //注册mvc请求url映射
        Method[] methods = clazz.getDeclaredMethods();
        if (methods != null) {
            // Looked up by type, which needs a single bean of this class; that one instance
            // handles every mapped method.
            Object bean = beanFactory.getBean(clazz);
            for (Method method:methods) {

                try {
                    // Only methods declared on this class are examined, so handler methods
                    // inherited from a superclass get no mapping.
                    RequestMappingInfo mappingInfo =  (RequestMappingInfo)getMappingForMethod.invoke(requestMappingHandlerMapping, method, clazz);

                    //如果是接口且有mapping注解
                    if (mappingInfo != null) {
                        //不能直接注册,确保同一个路径没有被注册多次
                        requestMappingHandlerMapping.unregisterMapping(mappingInfo);
                        // When no such mapping exists the preceding unregister does nothing, so a
                        // first install registers normally and a reinstall replaces the old entry.
                        requestMappingHandlerMapping.registerMapping(mappingInfo,bean,method);
                    }
                } catch (IllegalAccessException e) {
                    throw new SystemException(e);
                } catch (InvocationTargetException e) {
                    throw new SystemException(e);
                } catch (Exception e){
                    // A failure on one method aborts mapping for the rest of this class and for
                    // every later controller.
                    throw new SystemException(e);
                }

            }
        }

    }

    /**
     * 注册静态资源
     * @param beanFactory
     */
    void registeResourceMapping(DefaultListableBeanFactory beanFactory,URLClassLoader urlClassLoader){
        SimpleUrlHandlerMapping simpleUrlHandlerMapping =
                beanFactory.getBean("resourceHandlerMapping", SimpleUrlHandlerMapping.class);
        Map<String, Object> mapping = simpleUrlHandlerMapping.getHandlerMap();
        ResourceHttpRequestHandler resourceHttpRequestHandler =
                (ResourceHttpRequestHandler)mapping.get("/**");

        if (logger.isDebugEnabled()) {
            logger.debug("resourceHttpRequestHandler in registe:{}", resourceHttpRequestHandler);
        }

        List<Resource> newLocations = new ArrayList();



        List<Resource> resources = resourceHttpRequestHandler.getLocations();
        for (Resource resource:resources){
            if (resource instanceof ClassPathResource classPathResource){
                // For example a classpath location static/ is recreated with the same path but
                // resolved through the plugin loader; other resource kinds are kept unchanged.
                newLocations.add(new ClassPathResource(classPathResource.getPath(),urlClassLoader));
            }else {
                newLocations.add(resource);
            }
        }
        resourceHttpRequestHandler.setLocations(newLocations);

        try {
            // afterPropertiesSet makes the handler rebuild its resolved locations from the new
            // list; any failure surfaces as SystemException.
            resourceHttpRequestHandler.afterPropertiesSet();
        } catch (Exception e) {
            throw new SystemException(e);
        }
    }




    /**
     * 卸载
     */
    public void uninstall(){

        // Requires a prior install, because this method ends by clearing the loader.
        Map<String, Class<?>> classMap = pluginClassLoader.getPluginClassMap();

        if (classMap!=null){

            for (Map.Entry<String,Class<?>> entry : classMap.entrySet()){
                String className = entry.getKey();

                try {
                    // Looked up by name through the plugin loader; a class it cannot find is
                    // logged and skipped while the rest are still removed.
                    Class clazz = this.pluginClassLoader.loadClass(className);
                    if (!isBeanClass(clazz)) continue;

                    // Same naming rule as registeBeans, so the name matches the definition
                    // registered there.
                    String beanName = getBeanName(className);

                    beanFactory.destroyBean(beanName);

                    // For each class, destruction comes before definition removal, and URL
                    // mappings go last.
                    beanFactory.removeBeanDefinition(beanName);

                    // Called for every bean class, but only @RestController classes have mappings
                    // to remove.
                    unregisteMvcMapping(beanFactory,clazz);

                    logger.info("destory bean success,beanName:{},clazz:{}",beanName,clazz);
                } catch (ClassNotFoundException e) {
                    logger.warn("class not found.",e);
                }
            }
        }

        // Drops cached merged definitions so none still refers to the removed plugin classes.
        beanFactory.clearMetadataCache();

        // Points what loadClasses set to the plugin loader back at its parent, so nothing keeps
        // the unloaded loader.
        ClassLoader parentClassLoader = findParentClassLoader();
        beanFactory.setBeanClassLoader(parentClassLoader);
        // The temp loader goes back to null, not to the parent loader.
        beanFactory.setTempClassLoader(null);
        for (BeanPostProcessor beanPostProcessor : beanFactory.getBeanPostProcessors()) {
            if (beanPostProcessor instanceof PersistenceExceptionTranslationPostProcessor processor) {
                processor.setProxyClassLoader(parentClassLoader);
            }
            if (beanPostProcessor instanceof AnnotationAwareAspectJAutoProxyCreator autoProxyCreator) {
                autoProxyCreator.setProxyClassLoader(parentClassLoader);
            }
        }
        ApplicationContextContext.getApplicationContext().setClassLoader(parentClassLoader);
        Thread.currentThread().setContextClassLoader(parentClassLoader);

        // Must run after the context's loader is set back, because it resolves the static
        // locations again through the context.
        unregisteResourceMapping(beanFactory);
        // Last step: the field is null afterwards, so install must run again before registeMvc or
        // another uninstall.
        unloadClassLoader();

        logger.info("bean class loader:{}",beanFactory.getBeanClassLoader());


    }

    /***
     * 卸载controller
     * @param beanFactory
     * @param clazz
     */
    void unregisteMvcMapping(DefaultListableBeanFactory beanFactory, Class clazz) {
        // Mirrors registeMvc, which maps only @RestController classes.
        RestController restController = (RestController)clazz.getAnnotation(RestController.class);
        if (restController==null) {
            return;
        }

        RequestMappingHandlerMapping requestMappingHandlerMapping =
                beanFactory.getBean(RequestMappingHandlerMapping.class);
        Method getMappingForMethod = ReflectionUtils.findMethod(RequestMappingHandlerMapping.class,
                "getMappingForMethod",new Class[]{Method.class,Class.class});
        getMappingForMethod.setAccessible(true);

        //移除mvc请求url映射
        Method[] methods = clazz.getDeclaredMethods();
        if (methods != null) {
            for (Method method:methods) {
                try {
                    RequestMappingInfo mappingInfo =  (RequestMappingInfo)getMappingForMethod.invoke(requestMappingHandlerMapping, method, clazz);
                    // Unlike registeMvcMapping, no bean instance is needed, since the mapping is
                    // recomputed from the annotations; only the two reflection exceptions are
                    // wrapped, so other runtime exceptions propagate as they are.
                    requestMappingHandlerMapping.unregisterMapping(mappingInfo);
                } catch (IllegalAccessException e) {
                    throw new SystemException(e);
                } catch (InvocationTargetException e) {
                    throw new SystemException(e);
                }
            }
        }

    }


    void unregisteResourceMapping(DefaultListableBeanFactory beanFactory){


        // Same handler lookup as registeResourceMapping.
        SimpleUrlHandlerMapping simpleUrlHandlerMapping =
                beanFactory.getBean("resourceHandlerMapping", SimpleUrlHandlerMapping.class);
        Map<String, Object> mapping = simpleUrlHandlerMapping.getHandlerMap();
        ResourceHttpRequestHandler resourceHttpRequestHandler =
                (ResourceHttpRequestHandler)mapping.get("/**");
        if (logger.isDebugEnabled()) {
            logger.debug("resourceHttpRequestHandler in registe:{}", resourceHttpRequestHandler);
        }


        List<Resource> newLocations = new ArrayList();


        List<Resource> resources = resourceHttpRequestHandler.getLocations();
        for (Resource resource:resources){
            if (resource instanceof ClassPathResource classPathResource){
                // Each classpath location is rebound to the parent loader, undoing the
                // plugin-loader binding made by registeResourceMapping.
                newLocations.add(new ClassPathResource(classPathResource.getPath(),findParentClassLoader()));
            }else {
                newLocations.add(resource);
            }
        }
        resourceHttpRequestHandler.setLocations(newLocations);

        try {
            // Re-runs the handler's initialization so the restored location list takes effect.
            resourceHttpRequestHandler.afterPropertiesSet();
        } catch (Exception e) {
            throw new SystemException(e);
        }
    }


    //卸载classLoader
    void unloadClassLoader(){
        pluginClassLoader.unload();
        // Dropping the field lets the unloaded loader be collected once nothing else holds it;
        // System.gc below only requests a collection.
        pluginClassLoader = null;
        //手动调取gc
        System.gc();
    }
    /**
     * 递归遍历目录及其所有子目录。
     * @param fileLists
     * @param fileDir
     */
    void findFilesFromDir(List<String> fileLists, String fileDir){

        // Depth first: directories are descended into and only file paths, as absolute paths, are
        // appended to fileLists; a missing path or a directory that cannot be listed adds nothing.
        File  file = new File(fileDir);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (null == files) {
                return ;
            }
            for (File fileEx : files) {
                if (fileEx.isDirectory()){
                    findFilesFromDir(fileLists,fileEx.getAbsolutePath());
                } else {
                    fileLists.add(fileEx.getAbsolutePath());
                }
            }
        }

    }

    boolean isBeanClass(Class<?> clz){
        if (clz==null) return false;
        if (clz.isInterface()) return false;
        if (Modifier.isAbstract(clz.getModifiers())) return false;
        if (clz.getAnnotation(Component.class)!=null) return true;
        if (clz.getAnnotation(Service.class)!=null) return true;
        if (clz.getAnnotation(Repository.class)!=null) return true;
        if (clz.getAnnotation(Controller.class)!=null) return true;
        if (clz.getAnnotation(RestController.class)!=null) return true;

        return false;
    }
    /**
     * 是否是配置类，用以控制插件的初始化
     */
    boolean isConfigurationClass(Class<?> clz) {
        // Same concrete-class filter as isBeanClass, but accepts only classes annotated directly
        // with @Configuration.
        if (clz==null) return false;
        if (clz.isInterface()) return false;
        if (Modifier.isAbstract(clz.getModifiers())) return false;
        if (clz.getAnnotation(Configuration.class)!=null) return true;

        return false;
    }

    /**
     * 获取beanName
     * @param className
     * @return
     */
    String getBeanName(String className){
        // 获取类的简单的类名
        String simpleName = className.substring(className.lastIndexOf(".") + 1);
        // 首字母转化为小写
        return simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1);
    }

}
