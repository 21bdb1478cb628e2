package com.calvalia.melos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Boot entry point. Component scanning covers com.calvalia.melos and its subpackages.
 */
@SpringBootApplication
public class MelosDockerApplication {

    /**
     * 启动Spring Boot项目
     */
    public static void main(String[] args) {
        SpringApplication.run(MelosDockerApplication.class, args);
    }
}
