/*
 * Runs per-volume calculations on a completion service so that no two running calculations share a
 * device. The devices set is a pool of free devices. A volume's calculation is submitted only
 * after every device it needs, as reported by DevicesToAcquireForVolumeService, has been removed
 * from that pool. Those devices are put back once the volume's result has been taken. Each
 * finished result's accumulators are turned into results in completion order, so the output does
 * not follow the order of the input map.
 */
package com.jalvelio.scan;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.VolumeMountsResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculationService<P, R> {
    private final static Logger LOGGER = LoggerFactory.getLogger(CalculationService.class);

    private final CompletionService<VolumeMountsResult<P, R>> completionService;
    /**
     * The constructor stores the caller's set itself, and executeCalculations removes and re-adds
     * devices in it while it runs.
     */
    private final Set<Device> devices;
    private final String name;
    private final DevicesToAcquireForVolumeService devicesToAcquireForVolumeService;

    public CalculationService(CompletionService<VolumeMountsResult<P, R>> completionService, Set<Device> devices, String name, DevicesToAcquireForVolumeService devicesToAcquireForVolumeService) {
        this.completionService = completionService;
        this.devices = devices;
        this.name = name;
        this.devicesToAcquireForVolumeService = devicesToAcquireForVolumeService;
    }

    /**
     * Empties the given map as it goes, because each entry is removed once it is submitted. An
     * ExecutionException or InterruptedException raised while waiting for a calculation is passed
     * on to the caller.
     */
    public List<R> executeCalculations(final Map<Volume, VolumeMountsCalculation<P, R>> pendingCalculations) throws ExecutionException, InterruptedException {
        return executeCalculations(pendingCalculations, devices, completionService);
    }

    private List<R> executeCalculations(final Map<Volume, VolumeMountsCalculation<P, R>> pendingCalculations, Set<Device> devices, CompletionService<VolumeMountsResult<P, R>> completionService) throws InterruptedException, ExecutionException {
        List<R> results = new ArrayList<>();

        // Each pass submits every volume whose devices are free, then waits for one calculation to finish.
        for (int activeEstimationCalculationCount = 0; activeEstimationCalculationCount > 0 || !pendingCalculations.isEmpty(); activeEstimationCalculationCount--) {
            // The loop counter counts calculations that have been submitted but not yet taken.
            // Example: two volumes on disjoint devices are both submitted in the first pass (count
            // 2), one is taken (count 1), the second pass submits nothing and takes the other
            // (count 0), and the loop ends with the map empty.
            Iterator<Map.Entry<Volume, VolumeMountsCalculation<P, R>>> iterator = pendingCalculations.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Volume, VolumeMountsCalculation<P, R>> entry = iterator.next();
                Volume volume = entry.getKey();

                // A volume whose devices are busy stays in the map, so a later pass can retry it
                // after some other volume releases its devices.
                if (!acquireVolume(devices, volume)) {
                    continue;
                }

                LOGGER.debug(formatVolumeDevicesMessage(name + " calculation submitted for ", volume));
                VolumeMountsCalculation<P, R> calculation = entry.getValue();
                completionService.submit(calculation);
                // Removing through the iterator avoids a ConcurrentModificationException and keeps
                // the calculation from being submitted a second time.
                iterator.remove();
                ++activeEstimationCalculationCount;
            }

            // take blocks until any submitted calculation finishes, and get rethrows that
            // calculation's failure as an ExecutionException.
            Future<VolumeMountsResult<P, R>> next = completionService.take();
            VolumeMountsResult<P, R> volumeResult = next.get();
            Volume volume = volumeResult.getVolume();
            LOGGER.debug(formatVolumeDevicesMessage(name + " calculation completed for ", volume));

            List<StatisticsAccumulator<P, R>> accumulators = volumeResult.getAccumulators();
            for (StatisticsAccumulator<P, R> accumulator : accumulators) {
                results.add(accumulator.toResult());
            }

            // Devices go back to the pool only after the results are collected, which lets the
            // next pass submit volumes that were waiting on them.
            releaseVolume(devices, volume);
        }

        return results;
    }

    private boolean acquireVolume(Set<Device> available, Volume volume) {
        // The devices are looked up again at release time, so the service must return the same
        // devices for a volume on every call.
        return acquireDevices(available, devicesToAcquireForVolumeService.getDevicesToAcquireForVolume(volume));
    }

    private void releaseVolume(Set<Device> available, Volume volume) {
        releaseDevices(available, devicesToAcquireForVolumeService.getDevicesToAcquireForVolume(volume));
    }

    // Takes the devices only if all of them are available.
    private boolean acquireDevices(Set<Device> available, Iterable<Device> required) {
        // The first pass only checks and the second pass removes, so a failed attempt takes
        // nothing. Example: if {A, B} is required and the pool holds only A, the method returns
        // false and A stays in the pool.
        for (Device device : required) {
            if (!available.contains(device)) {
                return false;
            }
        }

        for (Device device : required) {
            available.remove(device);
        }

        return true;
    }

    private void releaseDevices(Set<Device> available, Iterable<Device> locked) {
        // Adding to a Set is idempotent, so a device listed twice is still returned only once.
        for (Device device : locked) {
            available.add(device);
        }
    }

    /**
     * Produces text such as "<name> calculation submitted for volume: V (devices: d1, d2)". It
     * lists volume.getDevices(), not the devices that were acquired.
     */
    private String formatVolumeDevicesMessage(String message, Volume volume) {
        StringBuilder builder = new StringBuilder(message);
        builder.append("volume: ").append(volume.getName()).append(" (");
        builder.append("devices: ");

        boolean first = true;
        for (Device device : volume.getDevices()) {
            if (!first) {
                builder.append(", ");
            }

            builder.append(device);
            first = false;
        }

        builder.append(")");
        return builder.toString();
    }
}
