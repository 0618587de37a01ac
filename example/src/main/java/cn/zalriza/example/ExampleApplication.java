package cn.zalriza.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * An application that uses the three modules: adding the jars and the configuration is all it does.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Data sources, MyBatis, the cache and the table sync all come from the modules'
     * configuration.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
