/*
 * Starts the Spring Boot application from main, with the MQ starter's configuration annotation
 * applied to the whole context.
 */
package com.x;

import com.maihaoche.starter.mq.annotation.EnableMQConfiguration;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableMQConfiguration
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

}
