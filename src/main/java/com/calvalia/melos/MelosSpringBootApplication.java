/*
 * Spring Boot entry point. main passes this class and the command-line arguments to
 * SpringApplication.run.
 */
package com.calvalia.melos;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class MelosSpringBootApplication {

    /**
     * 启动Spring Boot项目
     */
    public static void main(String[] args) {
        SpringApplication.run(MelosSpringBootApplication.class, args);
    }

}
