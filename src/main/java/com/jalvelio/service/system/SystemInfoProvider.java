/*
 * Runs one system-info command and returns its output bytes, or empty; DISABLED returns empty for
 * every command.
 */
package com.jalvelio.service.system;

import java.util.Optional;

@FunctionalInterface
public interface SystemInfoProvider {
    SystemInfoProvider DISABLED = (command, systemInfoType) -> Optional.empty();

    Optional<byte[]> getInfo(String command, SystemInfoType systemInfoType) throws SystemInfoProviderService.CommandException;
}
