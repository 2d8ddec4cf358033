/*
 * Filters a fixed list of dump services through three nested stages. allSupported keeps the
 * services that report support, allEnabled narrows those to the ones enabled in the given
 * settings, and allReady narrows further to the ones that are ready. Each call runs the checks
 * again and returns a new list in the original order.
 */
package com.jalvelio.dump;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;

import java.util.List;
import java.util.stream.Collectors;

public class DumpServiceRegistry {
    private final StringResource strRes;
    private final List<DumpService> services;

    public DumpServiceRegistry(StringResource strRes, List<DumpService> services) {
        this.strRes = strRes;
        this.services = services;
    }

    public List<DumpService> allSupported() {
        return this.services.stream()
                .filter(DumpService::isSupported)
                .collect(Collectors.toList());
    }

    public List<DumpService> allEnabled(SettingStore settings) {
        return allSupported().stream()
                .filter(service -> service.isEnabled(settings))
                .collect(Collectors.toList());
    }

    /**
     * Because the stages are chained, isReady runs only on supported, enabled services and gets
     * the registry's StringResource.
     */
    public List<DumpService> allReady(SettingStore settings, IssueHandler issueHandler) {
        return allEnabled(settings).stream()
                .filter(service -> service.isReady(this.strRes, settings, issueHandler))
                .collect(Collectors.toList());
    }
}
