package io.wellazo.sample;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The sample plugin's controller. It has no injected fields: beans loaded at start-up are made
 * before autowiring is available.
 */
@RestController
@RequestMapping(path = "/examplePlugin")
public class GreetingController {

    /**
     * Greets the given name.
     */
    @GetMapping("/greeting")
    public String greeting(@RequestParam("name") String name) {
        return "Hello, " + name + "!";
    }
}
