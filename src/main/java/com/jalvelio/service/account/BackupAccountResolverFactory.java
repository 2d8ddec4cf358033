/*
 * Spring component that hands out fluent builders for BackupAccountResolver. Each builder starts
 * from defaults that turn off telemetry, cancellation, retries and the enabled check. Its build()
 * passes the builder's options, together with the factory's injected collaborators, to a new
 * resolver. When no required check was given, build() creates one from the account info current at
 * that moment.
 */
package com.jalvelio.service.account;

import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.cloud.StoragePlatformProvider;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

public interface BackupAccountResolverFactory {

    Builder builder();

    /**
     * Its injected collaborators are shared by every builder and resolver it creates.
     */
    @Component
    class Impl implements BackupAccountResolverFactory {
        private final StringResource strRes;
        private AccountSettingsManager accountSettingsManager;
        private SettingStore settingStore;
        private StoragePlatformProvider storagePlatformProvider;
        private BackupAccountResolver.AccountStore accountStore;

        @Autowired
        public Impl(StringResource strRes,
                    AccountSettingsManager accountSettingsManager,
                    SettingStore settingStore,
                    StoragePlatformProvider storagePlatformProvider,
                    BackupAccountResolver.AccountStore accountStore) {
            this.strRes = strRes;
            this.accountSettingsManager = accountSettingsManager;
            this.settingStore = settingStore;
            this.storagePlatformProvider = storagePlatformProvider;
            this.accountStore = accountStore;
        }

        @Override
        public Builder builder() {
            return new BuilderImpl();
        }

        /**
         * Inner, non-static class, so each builder reads the enclosing factory's string resource,
         * setting store, providers and account store.
         */
        class BuilderImpl implements Builder {
            private TelemetrySession telemetrySession = TelemetrySession.NO_OP;
            private CancellationToken cancellationToken = CancellationToken.DISABLED;
            /**
             * The default retry manager is disabled, so without a call to retryManager the first
             * server fetch is not retried.
             */
            private RetryManager retryManager = RetryManager.disabled();
            /**
             * Null means the default check is created in build().
             */
            private BackupAccountRequiredCheck accountRequiredCheck = null;
            private BackupAccountEnabledCheck accountEnabledCheck = BackupAccountEnabledCheck.DISABLED;
            private Optional<String> alternateServer = Optional.empty();
            private boolean suppressInfoLogging = false;
            /**
             * False selects update mode, which may switch account servers and writes through the
             * AccountStore.
             */
            private boolean validate = false;

            @Override
            public Builder telemetrySession(TelemetrySession telemetrySession) {
                this.telemetrySession = telemetrySession;
                return this;
            }

            @Override
            public Builder cancellationToken(CancellationToken cancellationToken) {
                this.cancellationToken = cancellationToken;
                return this;
            }

            @Override
            public Builder retryManager(RetryManager retryManager) {
                this.retryManager = retryManager;
                return this;
            }

            @Override
            public Builder accountRequiredCheck(BackupAccountRequiredCheck accountRequiredCheck) {
                this.accountRequiredCheck = accountRequiredCheck;
                return this;
            }

            @Override
            public Builder accountEnabledCheck(BackupAccountEnabledCheck accountEnabledCheck) {
                this.accountEnabledCheck = accountEnabledCheck;
                return this;
            }

            @Override
            public Builder alternateServer(Optional<String> alternateServer) {
                this.alternateServer = alternateServer;
                return this;
            }

            @Override
            public Builder suppressInfoLogging(boolean suppressInfoLogging) {
                this.suppressInfoLogging = suppressInfoLogging;
                return this;
            }

            @Override
            public Builder validate(boolean validate) {
                this.validate = validate;
                return this;
            }

            @Override
            public BackupAccountResolver build() {
                // The default check is stored back in the field, so later build() calls on the
                // same builder reuse it rather than rereading the account info.
                if (accountRequiredCheck == null)
                    accountRequiredCheck = new BackupAccountRequiredCheck(strRes, accountSettingsManager.getAccountInfo());

                return new BackupAccountResolver.Impl(
                        strRes, cancellationToken, retryManager,
                        settingStore, storagePlatformProvider,
                        accountRequiredCheck, accountEnabledCheck,
                        alternateServer, accountStore,
                        suppressInfoLogging, validate,
                        telemetrySession);
            }
        }
    }

    /**
     * Every setter returns the builder so calls chain, and unset options keep the defaults in
     * BuilderImpl.
     */
    interface Builder {
        Builder telemetrySession(TelemetrySession telemetrySession);

        Builder cancellationToken(CancellationToken cancellationToken);

        Builder retryManager(RetryManager retryManager);

        Builder accountRequiredCheck(BackupAccountRequiredCheck checker);

        Builder accountEnabledCheck(BackupAccountEnabledCheck checker);

        Builder alternateServer(Optional<String> alternateServer);

        Builder suppressInfoLogging(boolean suppressInfoLogging);

        Builder validate(boolean validate);

        BackupAccountResolver build();
    }
}
