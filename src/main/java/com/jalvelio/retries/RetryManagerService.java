package com.jalvelio.retries;

import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides means to create a {@link RetryManager} using user-defined settings.
 *
 */
@Component
public class RetryManagerService {

  /**
   * Read on every create() call, so changed settings apply to the next manager built.
   */
  private final ConnectionRetryCountSetting connectionRetryCountSetting;
  private final ConnectionRetryDelaySetting connectionRetryDelaySetting;

  @Autowired
  RetryManagerService(
      ConnectionRetryCountSetting connectionRetryCountSetting,
      ConnectionRetryDelaySetting connectionRetryDelaySetting) {

    this.connectionRetryCountSetting = connectionRetryCountSetting;
    this.connectionRetryDelaySetting = connectionRetryDelaySetting;
  }

  /**
   * Creates a factory for new {@link RetryManager} instances based on the user's settings.
   *
   * @param settingStore the settings to read from
   * @param cancellationToken the cancellation token to use
   * @param retryStatus the retry status to use
   * @return a factory for new {@link RetryManager} instances
   */
  public RetryManagerFactory create(SettingStore settingStore, CancellationToken cancellationToken,
      RetryStatus retryStatus) {
    // Inner class, so the factory reads the retry settings injected into this service.
    return new RetryManagerService.Factory(settingStore, cancellationToken, retryStatus);
  }

  /**
   * Holds the store, token and status; count and delay are read again on every create(), not once
   * here.
   */
  private class Factory implements RetryManagerFactory {
    private final SettingStore settingStore;
    private final CancellationToken cancellationToken;
    private final RetryStatus retryStatus;

    Factory(SettingStore settingStore,
        CancellationToken cancellationToken,
        RetryStatus retryStatus) {
      this.settingStore = settingStore;
      this.cancellationToken = cancellationToken;
      this.retryStatus = retryStatus;
    }

    @Override
    public RetryManager create() {
      // Cancellation is handed over to the token, so cancelling it stops a manager that is waiting
      // between retries.
      return new RetryManager(
          RetryManager.CancellationCheck.delegateToCancellationTokenCheck(this.cancellationToken),
          connectionRetryCountSetting.getValue(settingStore),
          connectionRetryDelaySetting.getValue(settingStore),
          retryStatus);
    }
  }
}
