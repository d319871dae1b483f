/*
 * Runs the example application on a random port with folders built before the context starts:
 * pluginFolders makes a temporary app home holding plugin/bundled.jar and a temporary plugin
 * folder holding a copy of the packaged sample plugin jar, then hands both paths to Spring. The
 * tests drive the server only over HTTP through the greeting, post and pluginConfig helpers, and
 * then check the running context directly. Each test relies on the state the previous one leaves:
 * start-up, reading config, unload, load again, and reload after a jar is added to the same plugin
 * folder.
 */
package io.wellazo.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import io.wellazo.plugin.core.support.PluginClassLoader;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;

/**
 * The plugin server at start-up and over HTTP, on the example application. The sample plugin
 * jar lies in plugin.path and a jar with only a plugin.json in the bundle folder. The tests share
 * the loaded plugins, so they run in order.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginServerTest {

    /**
     * Static because the static pluginFolders sets it before any instance exists; the reload test
     * writes a second jar into this same folder.
     */
    static Path pluginPath;

    @Autowired
    TestRestTemplate rest;

    @Autowired
    ConfigurableApplicationContext context;

    /**
     * Advises the sample plugin, so its beans loaded over HTTP must come out proxied.
     */
    @Aspect
    @TestConfiguration
    static class PluginAspect {
        /**
         * Matches every join point in io.wellazo.sample and its subpackages; the empty body is
         * enough, since only a matching advice is needed for the beans to be proxied.
         */
        @Before("within(io.wellazo.sample..*)")
        public void advise() {
        }
    }

    @DynamicPropertySource
    static void pluginFolders(DynamicPropertyRegistry registry) throws IOException {
        // app.home points here, and the bundled jar goes into its plugin folder.
        Path appHome = Files.createTempDirectory("app-home");
        writeJar(Files.createDirectories(appHome.resolve("plugin")).resolve("bundled.jar"), "{\"name\":\"bundled\"}");
        pluginPath = Files.createTempDirectory("plugins");
        // The source path is relative to the working folder, so the copy fails unless the sample
        // plugin jar has already been built next to this module.
        Files.copy(Paths.get("../example-plugin/target/example-plugin.jar"), pluginPath.resolve("example-plugin.jar"));
        // The registry takes suppliers, so the paths are read when Spring asks for the settings.
        registry.add("app.home", appHome::toString);
        registry.add("plugin.path", pluginPath::toString);
    }

    @Test
    @Order(1)
    void startUpMapsPluginControllerAndStaticFiles() {
        assertThat(greeting()).isEqualTo("Hello, Ana!");
        // The static file comes from the plugin jar and is served from the root path.
        assertThat(rest.getForObject("/example-plugin.html", String.class)).contains("example plugin static file");
    }

    @Test
    @Order(2)
    void getPluginConfigReturnsBundleAndExtPluginJson() {
        Map data = pluginConfig();
        assertThat((List<Map>) data.get("bundle")).extracting(m -> m.get("name")).containsExactly("bundled");
        // The single ext entry must equal this map as a whole, so it may carry no other keys than
        // name and version.
        assertThat((List<Map>) data.get("ext")).containsExactly(Map.of("name", "example-plugin", "version", "1.0.0"));
    }

    @Test
    @Order(3)
    void unloadRemovesMappingsAndConfigAndReleasesPluginLoader() {
        // The code field of the JSON body is checked, not the HTTP status.
        assertThat(post("/pluginLoader/unload").get("code")).isEqualTo(200);
        assertThat(rest.getForEntity("/examplePlugin/greeting?name=Ana", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // After unload the response carries no data at all, not empty lists.
        assertThat(pluginConfig()).isNull();
        // Neither the context's class loader nor the bean factory's may still be a
        // PluginClassLoader, or plugin classes would stay reachable.
        assertThat(context.getClassLoader()).isNotInstanceOf(PluginClassLoader.class);
        assertThat(context.getBeanFactory().getBeanClassLoader()).isNotInstanceOf(PluginClassLoader.class);
        ResourceHttpRequestHandler handler = (ResourceHttpRequestHandler) context
                .getBean("resourceHandlerMapping", SimpleUrlHandlerMapping.class).getHandlerMap().get("/**");
        assertThat(handler.getLocations()).filteredOn(ClassPathResource.class::isInstance)
                .allMatch(r -> !(((ClassPathResource) r).getClassLoader() instanceof PluginClassLoader));
    }

    @Test
    @Order(4)
    void loadAfterUnloadMapsAndProxiesPluginAgain() {
        assertThat(post("/pluginLoader/load").get("code")).isEqualTo(200);
        assertThat(greeting()).isEqualTo("Hello, Ana!");
        // greetingController is the default bean name of GreetingController; it is a proxy only if
        // PluginAspect applied to the newly loaded plugin.
        assertThat(AopUtils.isAopProxy(context.getBean("greetingController"))).isTrue();
    }

    @Test
    @Order(5)
    void reloadPicksUpAddedJar() throws IOException {
        // added.jar has a plugin.json but no classes, so it shows up in ext while the greeting
        // still comes from the sample plugin.
        writeJar(pluginPath.resolve("added.jar"), "{\"name\":\"added\"}");
        post("/pluginLoader/reload");
        assertThat((List<Map>) pluginConfig().get("ext")).extracting(m -> m.get("name"))
                .containsExactlyInAnyOrder("example-plugin", "added");
        assertThat(greeting()).isEqualTo("Hello, Ana!");
    }

    String greeting() {
        return rest.getForObject("/examplePlugin/greeting?name=Ana", String.class);
    }

    Map post(String path) {
        // Posts with no body and reads the JSON reply into a raw Map.
        return rest.postForObject(path, null, Map.class);
    }

    Map pluginConfig() {
        // Unwraps the data field of the reply, which is null when nothing is loaded.
        return (Map) post("/pluginConfig/getPluginConfig").get("data");
    }

    /**
     * Writes a jar that holds only the given plugin.json.
     */
    static void writeJar(Path jar, String pluginJson) throws IOException {
        // Resources close in reverse order, so the jar stream is finished before the file stream
        // closes.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            jarOut.putNextEntry(new JarEntry("plugin.json"));
            jarOut.write(pluginJson.getBytes(StandardCharsets.UTF_8));
        }
    }
}
