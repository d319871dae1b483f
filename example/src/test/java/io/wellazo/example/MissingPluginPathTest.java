/*
 * Checks that the example application refuses to start when plugin.path is given no value.
 */
package io.wellazo.example;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.wellazo.core.exception.ApplicationException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

class MissingPluginPathTest {

    @Test
    void startFailsWithoutPluginPath() {
        // Port 0 lets Spring Boot take any free port, so this start cannot clash with another
        // server.
        assertThatThrownBy(() -> SpringApplication.run(ExampleApplication.class, "--plugin.path=", "--server.port=0"))
                .isInstanceOf(ApplicationException.class)
                .hasMessage("plugin path not found.");
    }
}
