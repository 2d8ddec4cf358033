/*
 * Listens on the event bus for account changes and registers the new backup account with the
 * rehydration service whenever the account id, encryption key or server address differs between
 * the old and new values. Each qualifying event is turned into a RehydrationServiceAccount by
 * splitting the new server address, then sent through a freshly created client that is closed
 * after the attempt. Exceptions from the check, the parsing or the registration are logged and not
 * rethrown to the bus.
 */
package com.talrotro.archiving;

import com.jalvelio.common.AccountChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(ArchivingSupportedCondition.class)
class RehydrationServiceBackupAccountSyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceBackupAccountSyncService.class);
    private final StringResource strRes;
    private final RehydrationServiceClientFactory rehydrationServiceClientFactory;
    private final SettingStore settingStore;

    public RehydrationServiceBackupAccountSyncService(
            StringResource strRes,
            EventBus eventBus,
            RehydrationServiceClientFactory rehydrationServiceClientFactory,
            SettingStore settingStore
    ) {
        this.strRes = strRes;
        this.rehydrationServiceClientFactory = rehydrationServiceClientFactory;
        this.settingStore = settingStore;
        // Subscribing in the constructor lets the bus deliver events as soon as construction
        // finishes, and the bean exists only when ArchivingSupportedCondition matches.
        eventBus.register(this);
    }

    /**
     * Being synchronized, this handler processes one event at a time per instance, so two
     * registrations from quick successive account changes cannot interleave.
     */
    @Subscribe
    private synchronized void handleAccountChanged(AccountChangedEvent event) {
        try {
            if (!syncNeeded(event)) {
                LOGGER.trace("Backup account sync not needed");
                return;
            }

            synchronize(createAccountRegistration(event));
        } catch (Exception ex) {
            // Parse failures from a malformed address or account id also end up here, logged with
            // their message and stack trace.
            LOGGER.error(strRes.format("rehydration.service.backup.account.sync.failed.0", ex.getMessage()), ex);
        }
    }

    private void synchronize(RehydrationServiceAccount account) {
        // Try-with-resources closes the client on every path, including the early returns below,
        // which stops its HTTP client.
        try (RehydrationServiceClient client = rehydrationServiceClientFactory.createClient(settingStore)) {
            // With no base URL recorded in the registry there is nothing to call, so the sync is
            // skipped at trace level without an error.
            if (!client.isEndPointKnown()) {
                LOGGER.trace("Rehydration service end point not known");
                return;
            }

            // isRunning retries internally and returns false instead of throwing once its attempts
            // are used up.
            if (!client.isRunning()) {
                LOGGER.trace("Rehydration service not running");
                return;
            }

            // Any reply other than 204 throws here and is caught and logged by
            // handleAccountChanged.
            client.register(account);
        }
    }

    /**
     * A difference in any one of the three values is enough; for example "srv:80" to "srv:81" with
     * the same id and key still triggers a sync. Objects.equals treats two nulls as equal.
     */
    private boolean syncNeeded(AccountChangedEvent event) {
        return !Objects.equals(event.getOldAccountId(), event.getNewAccountId())
                || !Objects.equals(event.getOldEncryptionKey(), event.getNewEncryptionKey())
                || !Objects.equals(event.getOldAccountServerAddress(), event.getNewAccountServerAddress());
    }

    private RehydrationServiceAccount createAccountRegistration(AccountChangedEvent event) {
        // The address is split at its first colon: "srv:443" gives server "srv" and port 443.
        // Without a colon indexOf returns -1 and substring throws, as does parseUnsignedInt on a
        // non-numeric port or UUID.fromString on a malformed id.
        var colonIndex = event.getNewAccountServerAddress().indexOf(':');

        var server = event.getNewAccountServerAddress().substring(0, colonIndex);
        var port = Integer.parseUnsignedInt(event.getNewAccountServerAddress().substring(colonIndex + 1));

        return new RehydrationServiceAccount(
                server,
                port,
                UUID.fromString(event.getNewAccountId()),
                event.getNewEncryptionKey());
    }
}
