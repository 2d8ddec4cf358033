package com.jalvelio.system.aix;

import com.jalvelio.common.system.OsInfoSupplier;
import com.jalvelio.system.linux.LinuxSystemService;

import java.io.IOException;

/**
 * The AIX {@link com.jalvelio.common.system.SystemService}: as on Linux (OS information from the
 * platform's {@link OsInfoSupplier}, case-sensitive environment, the "USER" variable), but the host
 * name comes from the hostname command, as the Linux native library is not there.
 */
public class AixSystemService extends LinuxSystemService {

    public AixSystemService(OsInfoSupplier osInfoSupplier) {
        super(osInfoSupplier);
    }

    @Override
    public String getHostName() {
        try {
            // The output is trimmed, so no trailing newline reaches callers.
            return AixInfoSupplier.output("hostname");
        } catch (IOException e) {
            // Failures surface as unchecked exceptions, as the overridden method declares none.
            throw new IllegalStateException("hostname failed", e);
        } catch (InterruptedException e) {
            // Keeps the thread's interrupted status visible to callers after wrapping.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("hostname interrupted", e);
        }
    }
}
