/*
 * Supplies the process-wide telemetry session and keeps its Application Insights setup in step
 * with the account. The constructor installs the log filter on the active configuration and
 * subscribes to account change events. The first get call reads the account's settings, applies
 * them through refreshConfiguration and creates the session over the shared client pool and
 * configuration. Account changes that alter the settings or account id rerun refreshConfiguration,
 * which switches tracking, live metrics and log appenders, then reconfigures the pooled clients.
 */
package com.jalvelio.service.telemetry;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.AccountChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.service.account.AccountRequiredException;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.app.ApplicationInfoParser;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.internal.quickpulse.QuickPulse;
import com.talrotro.telemetry.ApplicationInsightsSettings;
import com.talrotro.telemetry.TelemetryClientConfiguration;
import com.talrotro.telemetry.TelemetryClientPool;
import com.talrotro.telemetry.TelemetryConfigurationFunctions;
import com.talrotro.telemetry.TelemetryLogManager;
import com.talrotro.telemetry.TelemetryLogManagerService;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;
import com.talrotro.telemetry.TelemetrySessionService;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationTelemetryService implements TelemetrySessionProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationTelemetryService.class);
  private final TelemetryClientPool telemetryClientPool = new TelemetryClientPool();
  private final TelemetryLogManager telemetryLogManager = new TelemetryLogManagerService();
  private final TelemetryClientConfiguration telemetryConfiguration;
  private final AccountSettingsManager accountSettingsManager;
  private final ApplicationInfo applicationInfo;
  private final SystemService systemService;
  /**
   * Null until the first get call; after that it is created once and reused.
   */
  private TelemetrySession telemetrySession;

  @Autowired
  public ApplicationTelemetryService(
      SystemService systemService,
      AccountSettingsManager accountSettingsManager,
      StringResource stringResource,
      EventBus eventBus) {
    this.systemService = systemService;
    this.accountSettingsManager = accountSettingsManager;
    // Parsed once from the service jar; refreshConfiguration passes on its long client version.
    this.applicationInfo = new ApplicationInfoParser(stringResource).parse(AppLayout.getServiceJarPath());

    TelemetryConfiguration configuration = TelemetryConfiguration.getActive();
    // The filter is added to the active configuration's processors, so it applies to items sent
    // through that configuration.
    configuration.getTelemetryProcessors().add(new ApplicationTelemetryLogFilter());
    this.telemetryConfiguration =
        new TelemetryClientConfiguration(configuration,
            TelemetryClientConfiguration.RoleName.BACKUP_SERVICE);

    // Register to be notified of account changes.
    // Required for @Subscribe.
    eventBus.register(this);
  }


  /**
   * Invoked by the event bus, and synchronized so that refreshes from concurrent events do not
   * interleave. A refresh runs only when the insights settings differ or the new account id
   * differs from the configured one, with an absent configured id compared as an empty string.
   */
  @Subscribe
  private synchronized void handleAccountChanged(AccountChangedEvent event) {
    Optional<ApplicationInsightsSettings> newAppInsightsSettings = event.getNewAppInsightsSettings();
    boolean telemetryChanged = !Objects.equals(event.getOldAppInsightsSettings(), newAppInsightsSettings);
    boolean accountIdChanged = !Objects.equals(telemetryConfiguration.getAccountId().orElse(""), event.getNewAccountId());
    if (telemetryChanged || accountIdChanged) {
      LOGGER.debug("telemetry configuration changed");
      this.refreshConfiguration(newAppInsightsSettings);
    }
  }


  @Override
  public TelemetrySession get() {
    // The first call loads the settings and configures telemetry before building the session.
    // Without an account the settings are empty, so telemetry starts disabled until an account
    // change event enables it.
    if (this.telemetrySession == null) {
      Optional<ApplicationInsightsSettings> applicationInsightSettings = this.getApplicationInsightSettings();
      this.refreshConfiguration(applicationInsightSettings);
      // The session shares the client pool and configuration, so later refreshes apply to it as well
      this.telemetrySession = new TelemetrySessionService(this.telemetryClientPool, this.telemetryConfiguration);
    }
    return this.telemetrySession;
  }


  private void refreshConfiguration(Optional<ApplicationInsightsSettings> applicationInsightSettings) {
    Optional<String> instrumentationKeyOptional =
        applicationInsightSettings.map(ApplicationInsightsSettings::getInstrumentationKey);

    // Telemetry is on exactly when the settings exist and yield a non-null instrumentation key.
    boolean telemetryEnabled = instrumentationKeyOptional.isPresent();
    this.telemetryConfiguration.setEnabled(telemetryEnabled);
    // Appenders are cleared on every refresh, so loggers from earlier settings stop, and the
    // enabled branch registers only the current ones.
    this.telemetryLogManager.removeAllAppenders();

    if (!telemetryEnabled) {
      // Disable tracking on the underlying configuration and stop live metrics
      this.telemetryConfiguration.getTelemetryConfiguration().setTrackingIsDisabled(true);
      QuickPulse.INSTANCE.stop(0, TimeUnit.SECONDS);
      LOGGER.debug("telemetry disabled");

    } else {
      String instrumentationKey = instrumentationKeyOptional.get();
      this.telemetryLogManager.setTelemetryContext(instrumentationKey);
      this.telemetryConfiguration.getTelemetryConfiguration().setTrackingIsDisabled(false);
      this.telemetryConfiguration.getTelemetryConfiguration().setInstrumentationKey(instrumentationKey);
      // The settings are always present here, since the key was derived from them.
      applicationInsightSettings.ifPresent(settings -> {
        // Pushes the client version, role instance, account id and platform id into the client
        // configuration.
        TelemetryConfigurationFunctions.updateConfiguration(
            this.telemetryConfiguration,
            this.systemService,
            this.applicationInfo.getLongClientVersion(),
            this.getRoleInstance(),
            this.accountSettingsManager.getAccountInfo().getAccountId().map(UUID::toString),
            Optional.of(settings.getPlatformId()));
        // Live metrics are stopped first, so turning them off ends the stream and, before they
        // are initialised again, a changed key or configuration takes effect.
        QuickPulse.INSTANCE.stop(0, TimeUnit.SECONDS);
        if (settings.getLiveMetrics()) {
          // Restart live metrics with the current configuration and instrumentation key
          QuickPulse.INSTANCE.initialize(this.telemetryConfiguration.getTelemetryConfiguration());
        }
        // Registers one appender per configured logger, at that setting's level.
        settings.getLoggers().forEach(loggerSetting -> this.telemetryLogManager.registerAppender(loggerSetting.getLogger(), loggerSetting.getLevel()));
      });
      LOGGER.debug("telemetry enabled");
    }

    // Runs in both branches, so pooled clients pick up the enabled flag and any new key.
    this.telemetryClientPool.reconfigureClients(this.telemetryConfiguration);
  }


  /**
   * A missing account is not treated as an error here; it yields empty settings, which leave
   * telemetry disabled.
   */
  private Optional<ApplicationInsightsSettings> getApplicationInsightSettings() {
    try {
      return this.accountSettingsManager.getConnectionSettings().getApplicationInsightsSettings();
    } catch (AccountRequiredException e) {
      LOGGER.debug("Application insights not started (account required)");
      return Optional.empty();
    }
  }


  /**
   * Builds group\name@host, dropping absent parts. For example, group grp, name acct and host pc1
   * give grp\acct@pc1, no group gives acct@pc1, and neither gives pc1.
   */
  private String getRoleInstance() {
    AccountInfo accountInfo = this.accountSettingsManager.getAccountInfo();
    return accountInfo.getAccountGroup().map(group -> group + "\\").orElse("")
        + accountInfo.getAccountName().map(name -> name + "@").orElse("")
        + this.systemService.getHostName();
  }
}
