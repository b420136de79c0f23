/*
 * Spring configuration that scans the procesfaktur package so its Spring components are
 * registered.
 */
package com.valdador.pwfl;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = { "com.talrarex.util.extension.procesfaktur" })
public class MyConfiguration {
}
