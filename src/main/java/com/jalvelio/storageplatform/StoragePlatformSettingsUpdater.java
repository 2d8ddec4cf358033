/*
 * Keeps Storage Platform account properties for next backup time, host name, hardware addresses
 * and account server in step with local state. An AccountReceivedEvent triggers a full comparison
 * of getLocalProperties against the account's online map, and only differing keys are patched
 * using the event's credentials. The inner SettingsListener is then subscribed to the same
 * EventBus and patches just the next backup time on schedule changes, through the overload without
 * credentials. Both paths format the time through getNextBackupTime.
 */
package com.jalvelio.storageplatform;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountReceivedEvent;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.ScheduleSettingsChangedEvent;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Responsible for syncing local settings (next backup time, for example) to Storage Platform
 * account properties. Registers {@link #handleAccountReceived} with the local {@link EventBus} in
 * its constructor.
 *
 * <p>When {@link #handleAccountReceived} is called, and the account has {@link
 * com.jalvelio.cloud.Account#getProperties() properties}, settings listeners are registered to update
 * account properties as needed. If the account does not have properties, those listeners are
 * unregistered.
 */
@Service
public class StoragePlatformSettingsUpdater {
  /**
   * Keys shared by the local map and the online map; a key missing online reads as empty, so a
   * non-empty local value under that key is patched on every account event.
   */
  private static final String NEXT_BACKUP_TIME = "next.backup.time";
  private static final String HOSTNAME = "hostname";
  private static final String HARDWARE_ADDRESS = "hardware.address";
  private static final String ACCOUNT_SERVER = "account.server";

  private final EventBus eventBus;
  private final AccountSettingsManager accountSettingsManager;
  private final ScheduleService scheduleService;
  private final AccountPropertiesService accountPropertiesService;
  private final SystemService systemService;
  private final HostInfoService hostInfoService;
  /**
   * A single instance for the updater's lifetime, so its registered flag tracks the one subscriber
   * on the bus.
   */
  private final SettingsListener settingsListener;

  @Autowired
  public StoragePlatformSettingsUpdater(EventBus eventBus,
                                        AccountSettingsManager accountSettingsManager,
                                        ScheduleService scheduleService,
                                        AccountPropertiesService accountPropertiesService,
                                        SystemService systemService,
                                        HostInfoService hostInfoService) {
    this.eventBus = eventBus;
    this.accountSettingsManager = accountSettingsManager;
    this.scheduleService = scheduleService;
    this.accountPropertiesService = accountPropertiesService;
    this.systemService = systemService;
    this.hostInfoService = hostInfoService;
    settingsListener = new SettingsListener();
    // Only this object is subscribed here; the inner listener joins the bus later, from
    // handleAccountReceived.
    eventBus.register(this);
  }

  /**
   * When the account is received, checks whether its properties match local properties. Updates if
   * needed.
   */
  @Subscribe
  public void handleAccountReceived(AccountReceivedEvent accountReceivedEvent) {
    Optional<Map<String, Object>> properties =
        accountReceivedEvent.getAccount().getProperties();
    // The sync runs before the listener is registered, so the first patch after an account arrives
    // is the credentialed one.
    if (properties.isPresent()) {
      handleProperties(properties.get(), accountReceivedEvent.getAccountCredentials());
      settingsListener.register();
    } else {
      settingsListener.unregister();
    }
  }

  private void handleProperties(Map<String, Object> onlineProperties,
      AccountCredentials accountCredentials) {
    // Each online value is wrapped with Optional.ofNullable before comparing, so an absent or null
    // online key equals a local empty Optional. For example, local hostname "pc1" against online
    // "pc1" is dropped, but against "pc0" it is kept. Equality uses the values' equals, so an
    // online value of another type than the local string counts as different.
    Map<String, Optional<Object>> updatedProperties = getLocalProperties().entrySet().stream()
        .filter(property -> !Objects.equals(Optional.ofNullable(onlineProperties.get(property.getKey())), property.getValue()))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // When nothing differs, no patch call is made.
    if (updatedProperties.isEmpty()) {
      return;
    }
    accountPropertiesService.patchProperties(updatedProperties, accountCredentials);
  }

  private Map<String, Optional<Object>> getLocalProperties() {
    Map<String, Optional<Object>> localProperties = Maps.newHashMap();
    // The next trigger is computed from the current instant, so the value depends on when the
    // account event is handled.
    Optional<Object> nextBackupTime = getNextBackupTime(scheduleService.getScheduleModel());
    // map(Function.identity()) only widens the Optional's element type to Object so it fits the
    // map.
    Optional<Object> accountServer =
        accountSettingsManager.getAccountInfo().getAccountServer().map(Function.identity());
    localProperties.put(NEXT_BACKUP_TIME, nextBackupTime);
    localProperties.put(HOSTNAME, Optional.ofNullable(systemService.getHostName()));
    // Always present; the addresses are joined with commas, so two addresses "aa" and "bb" give
    // "aa,bb".
    localProperties.put(HARDWARE_ADDRESS, Optional.of(Joiner.on(",").join(hostInfoService.getHardwareAddresses())));
    localProperties.put(ACCOUNT_SERVER, accountServer);
    return localProperties;
  }

  /**
   * An empty Optional means the schedule has no next trigger. Otherwise the instant is rendered as
   * an ISO-8601 offset date-time in UTC, whose offset prints as Z.
   */
  private Optional<Object> getNextBackupTime(ScheduleModel scheduleModel) {
    return scheduleModel.getNextTrigger(Instant.now())
        .map(backupTime -> OffsetDateTime.ofInstant(backupTime, ZoneOffset.UTC))
        .map(OffsetDateTime::toString);
  }

  /**
   * The two-argument overload is used for the full sync with the event's credentials; the listener
   * uses the one-argument form.
   */
  public interface AccountPropertiesService {
    void patchProperties(Map<String, Optional<Object>> properties);
    void patchProperties(Map<String, Optional<Object>> properties, AccountCredentials accountCredentials);
  }

  /**
   * Handles specific events that can modify account properties.
   *
   * <p>If this object is registered with {@link #eventBus}, but the account does not have
   * properties, it will be notified but nothing will happen (so long as no exceptions are thrown).
   */
  private class SettingsListener {
    /**
     * Makes register and unregister idempotent; Guava's EventBus.unregister throws
     * IllegalArgumentException for an object that is not registered.
     */
    private boolean registered;

    @Subscribe
    public void handleScheduleSettingsChanged(ScheduleSettingsChangedEvent event) {
      ScheduleModel oldModel = event.getOldModel();
      ScheduleModel newModel = event.getNewModel();
      // Equal models skip the patch; unlike the full sync, no comparison with the online value is
      // made.
      if (oldModel.equals(newModel)) {
        return;
      }
      Optional<Object> nextBackupTime = getNextBackupTime(newModel);
      // Sends only the next backup time; an empty Optional is passed as is rather than omitted.
      accountPropertiesService.patchProperties(ImmutableMap.of(NEXT_BACKUP_TIME, nextBackupTime));
    }

    /**
     * Called after each account event that has properties; repeated calls leave one subscription.
     */
    void register() {
      if (!registered) {
        eventBus.register(this);
        registered = true;
      }
    }

    /**
     * Called when an account arrives without properties, so schedule changes stop producing
     * patches.
     */
    void unregister() {
      if (registered) {
        eventBus.unregister(this);
        registered = false;
      }
    }
  }
}
