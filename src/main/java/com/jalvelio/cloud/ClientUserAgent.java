/*
 * Holds a finished user agent string together with optional CPU details. Both constructor
 * arguments must be non-null, so an absent CPU value is passed as an empty Optional.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class ClientUserAgent {
    private final String agent;
    private final Optional<String> cpuInfo;

    ClientUserAgent(final String agent, final Optional<String> cpuInfo) {
        Preconditions.checkNotNull(agent, "agent");
        Preconditions.checkNotNull(cpuInfo, "cpuInfo");

        this.agent = agent;
        this.cpuInfo = cpuInfo;
    }

    public String getAgent() {
        return agent;
    }

    Optional<String> getCpuInfo() {
        return cpuInfo;
    }

    @Override
    public String toString() {
        // The text shows the Optional itself, e.g. cpuInfo='Optional.empty' when no CPU details
        // exist.
        return "ClientUserAgent{" +
                "agent='" + agent + '\'' +
                "cpuInfo='" + cpuInfo + '\'' +
                '}';
    }
}
