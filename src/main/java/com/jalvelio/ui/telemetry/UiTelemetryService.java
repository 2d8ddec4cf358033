/*
 * Sets up the UI's telemetry client and exposes it as a Spring TelemetryOperations bean. The first
 * bean request reads the enabled setting, which defaults to enabled if the read fails, then
 * configures with the stored account and builds a session service over the shared client pool; any
 * failure leaves a NO_OP instead. Account change events reconfigure the same configuration object
 * and pool. Tracking is switched off when the setting is off or the application info has no
 * instrumentation key. A static method sends a single startup-failure exception using its own
 * configuration, independent of any instance.
 */
package com.jalvelio.ui.telemetry;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.jalvelio.shared.settings.UiTelemetryEnabledSetting;
import com.jalvelio.ui.account.AccountDtoChangedEvent;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.talrotro.telemetry.TelemetryClientConfiguration;
import com.talrotro.telemetry.TelemetryClientPool;
import com.talrotro.telemetry.TelemetryConfigurationFunctions;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySessionService;

import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class UiTelemetryService {

  private static final Logger LOGGER = LoggerFactory.getLogger(UiTelemetryService.class);

  private final UiTelemetryEnabledSetting uiTelemetryEnabledSetting;
  private final AccountSetting accountSetting;
  private final ConnectedUiSettings settingStore;
  private final StringResource stringResource;
  private final SystemService systemService;

  /**
   * One configuration object shared by every configure call and by the session service; each
   * configure changes it in place rather than replacing it.
   */
  private final TelemetryClientConfiguration telemetryClientConfiguration =
      new TelemetryClientConfiguration(
          TelemetryConfiguration.getActive(), TelemetryClientConfiguration.RoleName.BACKUP_UI);
  /**
   * Reconfigured after each enabling configure so that its clients pick up the new settings.
   */
  private final TelemetryClientPool telemetryClientPool = new TelemetryClientPool();

  /**
   * Cached bean, set on the first telemetryOperations call.
   */
  private TelemetryOperations operations;

  @Autowired
  public UiTelemetryService(
      AccountSetting accountSetting,
      UiTelemetryEnabledSetting uiTelemetryEnabledSetting,
      ConnectedUiSettings settingStore,
      StringResource stringResource,
      SystemService systemService,
      EventBus eventBus) {

    this.accountSetting = accountSetting;
    this.uiTelemetryEnabledSetting = uiTelemetryEnabledSetting;
    this.settingStore = settingStore;
    this.stringResource = stringResource;
    this.systemService = systemService;

    eventBus.register(this);
  }

  @Subscribe
  private synchronized void handleAccountChanged(AccountDtoChangedEvent event) {
    configure(settingStore.getBoolean(uiTelemetryEnabledSetting.getKey()), Optional.of(event.getAccount()));
  }

  private void configure(boolean enabled, Optional<AccountDto> accountDto) {
    LOGGER.debug("configuring telemetry");
    TelemetryConfiguration telemetryConfiguration =
        telemetryClientConfiguration.getTelemetryConfiguration();

    // The application info is parsed afresh from the GUI jar on every call.
    ApplicationInfo applicationInfo =
        new ApplicationInfoParser(stringResource).parse(AppLayout.getGuiJarPath());

    Optional<String> instrumentationKey = applicationInfo.getInstrumentationKey();

    // Either reason disables tracking and returns before the pool is reconfigured.
    if (!enabled || !instrumentationKey.isPresent()) {
      LOGGER.info(
          !enabled
              ? "telemetry disabled due to setting"
              : "telemetry disabled due to missing instrumentation key");
      telemetryConfiguration.setTrackingIsDisabled(true);
      return;
    }

    // The key is set before tracking is enabled.
    telemetryConfiguration.setInstrumentationKey(instrumentationKey.get());
    telemetryConfiguration.setTrackingIsDisabled(false);
    // Passes the version, role instance and account id (empty when there is no account), with an
    // empty final argument.
    TelemetryConfigurationFunctions.updateConfiguration(
        telemetryClientConfiguration,
        systemService,
        applicationInfo.getLongClientVersion(),
        getRoleInstance(accountDto),
        accountDto.map(AccountDto::getId),
        Optional.empty());

    telemetryClientPool.reconfigureClients(telemetryClientConfiguration);
    LOGGER.debug("telemetry enabled");
  }

  private String getRoleInstance(Optional<AccountDto> accountDto) {
    String hostName = systemService.getHostName();
    return accountDto
        .map(
            account ->
                account
                    .getGroup()
                    .concat("\\")
                    .concat(account.getName())
                    .concat("@")
                    .concat(hostName))
        .orElse(hostName);
  }

  @Bean
  public TelemetryOperations telemetryOperations() {
    if (operations == null) {
      // Read outside the try because its own failure is handled inside getEnabledStatusOnStartup.
      boolean enabled = getEnabledStatusOnStartup();
      try {
        configure(enabled, accountSetting.getAccount());

        operations =
            new TelemetrySessionService(telemetryClientPool, telemetryClientConfiguration);
      } catch (Exception e) {
        LOGGER.debug("could not configure telemetry service, defaulting to disabled", e);
        operations = TelemetryOperations.NO_OP;
      }
    }
    return operations;
  }

  /**
   * An unreachable settings service yields true, so errors can still be reported.
   */
  private boolean getEnabledStatusOnStartup() {
    try {
      return settingStore.getBoolean(uiTelemetryEnabledSetting.getKey());
    } catch (Exception e) {
      LOGGER.debug(
          "could not connect to service, defaulting to telemetry enabled for error reporting", e);
      return true;
    }
  }

  /**
   * Static, so it needs no Spring context. The parser is given a lookup that returns each key
   * unchanged. Nothing is sent without an instrumentation key, and any error is logged and never
   * rethrown.
   */
  public static void startupFailedTelemetryEvent(Exception startupException) {
    TelemetryClientConfiguration telemetryClientConfiguration =
        new TelemetryClientConfiguration(
            TelemetryConfiguration.getActive(), TelemetryClientConfiguration.RoleName.BACKUP_UI);
    ApplicationInfo applicationInfo =
        new ApplicationInfoParser(key -> key).parse(AppLayout.getGuiJarPath());

    applicationInfo
        .getInstrumentationKey()
        .ifPresent(
            instrumentationKey -> {
              telemetryClientConfiguration.setVersion(applicationInfo.getLongClientVersion());
              TelemetryConfiguration telemetryConfiguration =
                  telemetryClientConfiguration.getTelemetryConfiguration();
              telemetryConfiguration.setInstrumentationKey(instrumentationKey);
              telemetryConfiguration.setTrackingIsDisabled(false);
              TelemetryClientPool telemetryClientPool = new TelemetryClientPool();

              TelemetrySessionService telemetry;
              try {
                telemetry =
                    new TelemetrySessionService(telemetryClientPool, telemetryClientConfiguration);
                telemetry.trackException(
                    startupException, Collections.emptyMap(), Collections.emptyMap());
                // Closed right after its single event, because this service is used once.
                telemetry.close();
                LOGGER.info("sent 'startup failed' telemetry event");
              } catch (Exception ex) {
                LOGGER.error("could not send telemetry", ex);
              }
            });
  }
}
