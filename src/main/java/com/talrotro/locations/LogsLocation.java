package com.talrotro.locations;

/**
 * The folder the program writes its logs to.
 */
public interface LogsLocation extends LocationPathResolver {
}
