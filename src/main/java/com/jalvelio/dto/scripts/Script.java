/*
 * The shared read view of a script: whether it is enabled and its command.
 */
package com.jalvelio.dto.scripts;

public interface Script {
    boolean isEnabled();
    String getCommand();
}
