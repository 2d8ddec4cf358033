/*
 * Adapts LocalCopyFeatureService to LocalCopyLocationIO: writes go straight to the service, reads
 * wrap its current model, and account folders are named after the id from the account credentials
 * supplier, which is itself declared here as a bean backed by AccountSettingsManager.
 */
package com.jalvelio.service.locations;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyLocationIOImpl implements LocalCopyLocationIO {

    private final LocalCopyFeatureService localCopyFeatureService;
    private final AccountCredentialsSupplier accountCredentialsSupplier;
    private final LocalCopyAccountLocation localCopyAccountLocation;

    LocalCopyLocationIOImpl(LocalCopyFeatureService localCopyFeatureService,
                            AccountCredentialsSupplier accountCredentialsSupplier,
                            LocalCopyAccountLocation localCopyAccountLocation) {
        this.localCopyFeatureService = localCopyFeatureService;
        this.accountCredentialsSupplier = accountCredentialsSupplier;
        this.localCopyAccountLocation = localCopyAccountLocation;
    }

    /**
     * Static, so Spring can create this supplier without first building this component, whose
     * constructor needs the supplier.
     */
    @Bean
    public static AccountCredentialsSupplier accountUuidSupplier(AccountSettingsManager accountSettingsManager) {
        return accountSettingsManager::getCredentials;
    }

    @Override
    public void setLocationSetting(Setting setting) throws IOException {
        localCopyFeatureService.setLocationSetting(setting);
    }

    @Override
    public Setting getLocationSetting() {
        return new Setting() {
            // Captured once when the Setting is built, so getLocationPath reflects the model at
            // that moment while getCredentials asks the service again on each call.
            final LocalCopyModel model = localCopyFeatureService.getModel();

            @Override
            public Path getLocationPath() {
                // A path string the file system rejects makes Paths.get throw InvalidPathException
                // to the caller instead of yielding an empty result.
                return Paths.get(model.getPath());
            }

            @Override
            public Optional<CredentialsModel> getCredentials() {
                return localCopyFeatureService.getCredentials();
            }
        };
    }

    @Override
    public Supplier<Optional<UUID>> getCredentialsUuidSupplier() {
        // Reads the model on every get, so the supplier follows later setting changes.
        return () -> localCopyFeatureService.getModel().getCredentialsId();
    }

    @Override
    public Path resolvePath(Path locationSetting) {
        // Uses the account id from AccountSettingsManager, not the model's credentials id; e.g.
        // /mnt/copy becomes /mnt/copy/ followed by that UUID.
        return locationSetting.resolve(getAccountCredentialsUuid().toString());
    }

    private UUID getAccountCredentialsUuid() {
        return accountCredentialsSupplier.get().getAccountId();
    }

    interface AccountCredentialsSupplier extends Supplier<AccountCredentials> {

    }
}
