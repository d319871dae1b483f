package io.wellazo.example;

import io.wellazo.plugin.starter.EnablePluginServer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application that serves the plugins found on its plugin paths.
 */
@SpringBootApplication
@EnablePluginServer
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
