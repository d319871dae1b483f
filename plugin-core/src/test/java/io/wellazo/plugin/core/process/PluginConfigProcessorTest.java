/*
 * Tests PluginConfigProcessor on a temporary tree: it first lists the plugin files found in a
 * comma-separated list of folders, then reads the plugin.json of each listed jar.
 */
package io.wellazo.plugin.core.process;

import static org.assertj.core.api.Assertions.assertThat;

import io.wellazo.plugin.core.model.PluginItem;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginConfigProcessorTest {

    PluginConfigProcessor processor = PluginConfigProcessor.getInstance();

    @Test
    void scansJarsOfEveryFolderAndReadsTheirPluginJson(@TempDir Path dir) throws IOException {
        Path first = Files.createDirectories(dir.resolve("first"));
        Path second = Files.createDirectories(dir.resolve("second"));
        writeJar(first.resolve("a.jar"), "{\"name\":\"a\"}");
        // Upper-case extension and no plugin.json: it must still be listed as a jar, but it adds
        // no config.
        writeJar(first.resolve("B.JAR"), null);
        // A file that is not a jar must be skipped.
        Files.writeString(first.resolve("notes.txt"), "not a jar");
        writeJar(second.resolve("c.jar"), "{\"name\":\"c\"}");

        // The third folder was never created; the expectations show it is passed over without an
        // error.
        List<PluginItem> items = processor.doParsePluginItemsFromPath(
                first + "," + second + "," + dir.resolve("missing"));

        assertThat(items).extracting(PluginItem::getPath).containsExactlyInAnyOrder(
                first + "/a.jar", first + "/B.JAR", second + "/c.jar");
        // Every item is typed jar, B.JAR included.
        assertThat(items).extracting(PluginItem::getType).containsOnly("jar");

        List<Map> configs = processor.doParsePluginConfigItems(items);
        // Three jars yield only two configs, because the empty jar has none.
        assertThat(configs).extracting(config -> config.get("name")).containsExactlyInAnyOrder("a", "c");
    }

    /**
     * Writes a jar that holds only the given plugin.json, or an empty jar when it is null.
     */
    static void writeJar(Path jar, String pluginJson) throws IOException {
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out)) {
            // With null the jar is written with no entries at all.
            if (pluginJson != null) {
                jarOut.putNextEntry(new JarEntry("plugin.json"));
                jarOut.write(pluginJson.getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
