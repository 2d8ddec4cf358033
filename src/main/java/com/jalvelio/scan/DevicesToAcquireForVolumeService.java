/*
 * Supplies the devices a volume's calculation must hold exclusively while it runs.
 */
package com.jalvelio.scan;

@FunctionalInterface
public interface DevicesToAcquireForVolumeService {
    Iterable<Device> getDevicesToAcquireForVolume(Volume volume);
}
