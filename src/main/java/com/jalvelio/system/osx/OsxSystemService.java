package com.jalvelio.system.osx;

import com.jalvelio.common.system.AbstractSystemService;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.OsInfoSupplier;
import com.google.common.base.Preconditions;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.SystemB;

import java.util.Optional;

/**
 * The macOS {@link com.jalvelio.common.system.SystemService}: OS information from the macOS
 * {@link OsInfoSupplier}, the host name from the C library.
 */
public class OsxSystemService extends AbstractSystemService {

    /** {@code MAXHOSTNAMELEN} on macOS is 256 including the terminating zero. */
    private static final int MAX_HOST_NAME_LENGTH = 256;

    private final OsInfoSupplier osInfoSupplier;

    public OsxSystemService(OsInfoSupplier osInfoSupplier) {
        Preconditions.checkNotNull(osInfoSupplier, "osInfoSupplier");
        this.osInfoSupplier = osInfoSupplier;
    }

    @Override
    public OsInfo getInfo() {
        return osInfoSupplier.getInfo();
    }

    @Override
    public boolean isOperatingSystemEnvironmentVariableNamesCaseSensitive() {
        // macOS environment variable names are case-sensitive, even on a case-insensitive volume.
        return true;
    }

    @Override
    public String getHostName() {
        // The buffer holds MAXHOSTNAMELEN bytes, so a name of the largest allowed length still
        // fits along with its terminating zero.
        byte[] buffer = new byte[MAX_HOST_NAME_LENGTH];
        int rc = SystemB.INSTANCE.gethostname(buffer, buffer.length);
        if (rc != 0) {
            // errno is read right after the failed call, before any other native call can
            // overwrite it.
            throw new IllegalStateException("gethostname failed, errno " + Native.getLastError());
        }
        // Native.toString stops at the first zero byte, so the unused tail of the buffer never
        // becomes part of the name.
        return Native.toString(buffer, "UTF-8");
    }

    @Override
    public Optional<String> getUserName() {
        // The environment variable "USER" is read.
        return Optional.ofNullable(System.getenv("USER"));
    }
}
