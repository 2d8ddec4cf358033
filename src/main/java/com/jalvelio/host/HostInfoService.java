package com.jalvelio.host;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * Facts about the host and its file system rules; one implementation per operating system.
 */
public interface HostInfoService {

    /**
     * Short name of the platform, e.g. "linux".
     */
    String getName();

    /**
     * Physical memory of the host; empty when the platform cannot tell.
     */
    OptionalLong getTotalMemoryInBytes();

    boolean allCharsInFileNameLegal(String fileName);

    boolean allCharsInFolderNameLegal(String folderName);

    /**
     * False for null or empty paths.
     */
    boolean isAbsolutePath(String path);

    boolean isSamePath(String thisPath, String thatPath);

    boolean isAesAccelerated();

    boolean isVirtualMachine();

    Optional<String> getCpuInfo();

    /**
     * MAC addresses of the host's non-loopback interfaces (sub-interfaces left out), as upper-case hex octets
     * joined with ':' (e.g. "00:1A:2B:3C:4D:5E"), sorted and without duplicates. Empty when the
     * interfaces cannot be listed.
     */
    default List<String> getHardwareAddresses() {
        // The TreeSet sorts the addresses and drops duplicates, for example when two interfaces
        // report the same MAC.
        TreeSet<String> addresses = new TreeSet<>();
        try {
            // null when the host has no interfaces at all
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return List.of();
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // isVirtual() is true for sub-interfaces such as "eth0:1", which carry their
                // parent's address, so skipping them prevents repeats.
                if (networkInterface.isLoopback() || networkInterface.isVirtual()) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                // A null or empty address means the interface has none, or it cannot be read; such
                // interfaces are skipped.
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder address = new StringBuilder(mac.length * 3);
                for (byte octet : mac) {
                    if (address.length() > 0) {
                        address.append(':');
                    }
                    // The formatter prints a byte as unsigned, so (byte) -1 becomes "FF" and not
                    // "FFFFFFFF".
                    address.append(String.format("%02X", octet));
                }
                addresses.add(address.toString());
            }
        } catch (SocketException e) {
            // If the failure happens partway through the loop, the addresses collected before it
            // are still returned.
            LoggerFactory.getLogger(HostInfoService.class).warn("Could not list network interfaces", e);
        }
        return List.copyOf(addresses);
    }
}
