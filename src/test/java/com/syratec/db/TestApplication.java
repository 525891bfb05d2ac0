package com.syratec.db;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

/**
 * The application that takes the library in, as the tests see it.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
public class TestApplication {
}
