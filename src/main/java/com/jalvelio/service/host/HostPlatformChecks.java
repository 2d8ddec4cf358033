/*
 * Runs three host diagnostics in a fixed order when check() is called, and reports each result
 * only as a log message: a warning if the operating system is not supported, an info line on
 * hardware AES acceleration, and an info line when a hypervisor is detected. Message text is
 * looked up by key from the string resource, and the method returns nothing.
 */
package com.jalvelio.service.host;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfo;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostPlatformChecks {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostPlatformChecks.class);

    private final HostInfo hostInfo;
    private final StringResource strRes;
    private final SystemService systemService;

    /**
     * All three collaborators are required. A null argument fails here with a NullPointerException
     * naming the parameter, so the checks never meet a null later.
     */
    public HostPlatformChecks(SystemService systemService, HostInfo hostInfo, StringResource strRes) {
        this.systemService = Preconditions.checkNotNull(systemService, "systemService");
        this.hostInfo = Preconditions.checkNotNull(hostInfo, "hostInfo");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    public void check() {
        checkIfOperatingSystemVersionSupported();
        checkIfAesInstructionsAvailable();
        checkIfVirtualMachine();
    }

    private void checkIfOperatingSystemVersionSupported() {
        if (!systemService.isSupported()) {
            LOGGER.warn(strRes.format(
                    "os.version.is.unsupported", systemService.getInfo().getDescription()));
        }
    }

    private void checkIfAesInstructionsAvailable() {
        Optional<Boolean> aesSupported = hostInfo.isAesSupported();
        // The host may not know the answer. An empty result logs nothing, so only a definite yes
        // or no produces a message.
        if (aesSupported.isPresent()) {
            if (aesSupported.get()) {
                LOGGER.info(strRes.getString("this.computer.supports.hardware.aes.acceleration"));
            } else {
                LOGGER.info(strRes.getString("this.computer.does.not.support.hardware.aes.acceleration"));
            }
        }
    }

    private void checkIfVirtualMachine() {
        Optional<Boolean> virtualised = hostInfo.isVirtualised();
        // Only a definite true logs. Empty and false both stay silent, whereas the AES check
        // reports both answers.
        if (virtualised.isPresent() && virtualised.get()) {
            LOGGER.info(strRes.getString("this.computer.is.running.on.a.hypervisor"));
        }
    }

}
