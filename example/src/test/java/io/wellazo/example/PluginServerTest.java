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

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The jobs of the plugin server, called over HTTP on the example application. The sample plugin
 * jar lies in plugin.path and a jar with only a plugin.json in the bundle folder. The tests share
 * the loaded plugins, so they run in order.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PluginServerTest {

    static Path pluginPath;

    @Autowired
    TestRestTemplate rest;

    @DynamicPropertySource
    static void pluginFolders(DynamicPropertyRegistry registry) throws IOException {
        Path appHome = Files.createTempDirectory("app-home");
        writeJar(Files.createDirectories(appHome.resolve("plugin")).resolve("bundled.jar"), "{\"name\":\"bundled\"}");
        pluginPath = Files.createTempDirectory("plugins");
        Files.copy(Paths.get("../example-plugin/target/example-plugin.jar"), pluginPath.resolve("example-plugin.jar"));
        registry.add("app.home", appHome::toString);
        registry.add("plugin.path", pluginPath::toString);
    }

    @Test
    @Order(1)
    void startUpMapsPluginControllerAndStaticFiles() {
        assertThat(greeting()).isEqualTo("Hello, Ana!");
        assertThat(rest.getForObject("/example-plugin.html", String.class)).contains("example plugin static file");
    }

    @Test
    @Order(2)
    void getPluginConfigReturnsBundleAndExtPluginJson() {
        Map data = pluginConfig();
        assertThat((List<Map>) data.get("bundle")).extracting(m -> m.get("name")).containsExactly("bundled");
        assertThat((List<Map>) data.get("ext")).containsExactly(Map.of("name", "example-plugin", "version", "1.0.0"));
    }

    @Test
    @Order(3)
    void unloadRemovesMappingsAndConfig() {
        assertThat(post("/pluginLoader/unload").get("code")).isEqualTo(200);
        assertThat(rest.getForEntity("/examplePlugin/greeting?name=Ana", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(pluginConfig()).isNull();
    }

    @Test
    @Order(4)
    void loadAfterUnloadMapsPluginAgain() {
        assertThat(post("/pluginLoader/load").get("code")).isEqualTo(200);
        assertThat(greeting()).isEqualTo("Hello, Ana!");
    }

    @Test
    @Order(5)
    void reloadPicksUpAddedJar() throws IOException {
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
        return rest.postForObject(path, null, Map.class);
    }

    Map pluginConfig() {
        return (Map) post("/pluginConfig/getPluginConfig").get("data");
    }

    /**
     * Writes a jar that holds only the given plugin.json.
     */
    static void writeJar(Path jar, String pluginJson) throws IOException {
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            jarOut.putNextEntry(new JarEntry("plugin.json"));
            jarOut.write(pluginJson.getBytes(StandardCharsets.UTF_8));
        }
    }
}
