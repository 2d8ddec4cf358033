/*
 * Adjusts backup connection parameters so that the slowest configured throttle speed still meets
 * the safe-speed floor for the chosen device count and timeout. If there is no throttle schedule,
 * or the schedule has no minimum speed, the input parameters are returned unchanged. Otherwise the
 * concurrent-device count is lowered step by step until the floor is met, and if a single device
 * still fails it, the connection timeout is raised instead. The result copies the remaining
 * settings and wraps the schedule in a provider that never reports a speed below the recomputed
 * limit.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.online.NetworkUtilisation;
import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.util.Optional;
import java.util.OptionalLong;

public class SafeBackupConnectionParametersCalculator {
  public BackupConnectionParameters calculate(
      BackupConnectionParameters parameters, BackupNetworkUtilisation networkUtilisation) {
    Optional<ThrottleSchedule> scheduleOptional = networkUtilisation.getSchedule();
    if (!scheduleOptional.isPresent()) {
      return parameters;
    }

    ThrottleSchedule schedule = scheduleOptional.get();
    OptionalLong minimumSpeedOptional = schedule.getMinimumConfiguredSpeed();
    if (!minimumSpeedOptional.isPresent()) {
      return parameters;
    }

    // The configured minimum goes through safeSpeed once, and every later comparison uses that
    // adjusted value.
    long minimumSpeed = BackupConnectionParameters.safeSpeed(minimumSpeedOptional.getAsLong());
    int connectionTimeoutInMillis = parameters.getConnectionTimeoutInMillis();
    int maximumConcurrentDevices = parameters.getMaximumConcurrentDevices();

    // Stops at one device at the lowest; for example, a start of 4 devices that becomes safe only
    // at 2 checks 4, then 3, then 2 and ends at 2.
    while (maximumConcurrentDevices > 1
        && !isMinimumSpeedLimitSafe(
            minimumSpeed, connectionTimeoutInMillis, maximumConcurrentDevices)) {
      maximumConcurrentDevices--;
    }

    // Reached with either a safe count or a single device, so the timeout is raised only when even
    // one device cannot meet the floor.
    if (!isMinimumSpeedLimitSafe(
        minimumSpeed, connectionTimeoutInMillis, maximumConcurrentDevices)) {
      connectionTimeoutInMillis = BackupConnectionParameters.minimumSafeConnectionTimeout(minimumSpeed);
    }

    // Recomputed from the final device count and timeout; this is the floor the provider applies
    // to every reported speed.
    int safeSpeedLimit =
      BackupConnectionParameters.minimumSafeSpeedLimit(maximumConcurrentDevices, connectionTimeoutInMillis);

    return new BackupConnectionParameters(
        connectionTimeoutInMillis,
        maximumConcurrentDevices,
        parameters.getRetryDelayInMillis(),
        parameters.getMaximumRetryCount(),
        parameters.getConnectionPoolSize(),
        parameters.getOioConnectionParameters(),
        new SafeNetworkUtilisationProvider(
            networkUtilisation.isProfiled(), schedule, safeSpeedLimit));
  }

  private boolean isMinimumSpeedLimitSafe(
      long minimumSpeed, int connectionTimeoutInMillis, int maximumConcurrentDevices) {
    return minimumSpeed
        >= BackupConnectionParameters.minimumSafeSpeedLimit(
            maximumConcurrentDevices, connectionTimeoutInMillis);
  }

  private static class SafeNetworkUtilisationProvider implements NetworkUtilisationProvider {

    private final boolean profiled;
    private final ThrottleSchedule schedule;
    private final long safeSpeedLimit;

    /**
     * The int limit is widened to long for the field and for NetworkUtilisation.
     */
    SafeNetworkUtilisationProvider(
        boolean profiled, ThrottleSchedule schedule, int safeSpeedLimit) {
      this.profiled = profiled;
      this.schedule = schedule;
      this.safeSpeedLimit = safeSpeedLimit;
    }

    /**
     * A null current speed passes through as null; otherwise the speed is raised to at least the
     * safe limit, so a current 100 against a limit of 250 reports 250.
     */
    public NetworkUtilisation getUtilisation() {
      Long speed = schedule.getCurrentSpeed();
      if (speed == null) {
        return new NetworkUtilisation(profiled, null, safeSpeedLimit);
      }

      return new NetworkUtilisation(
          profiled, Math.max(safeSpeedLimit, speed), safeSpeedLimit);
    }
  }
}
