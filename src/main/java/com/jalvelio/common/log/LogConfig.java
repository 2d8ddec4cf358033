/*
 * Holds the name string log4j2_config in a public static field.
 */
package com.jalvelio.common.log;

public class LogConfig {

    public static String NAME = "log4j2_config";
}
