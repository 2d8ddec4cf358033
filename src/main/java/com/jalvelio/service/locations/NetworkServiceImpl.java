/*
 * Provides two Spring beans for the network service, and the operating-system condition selects
 * which one is created. On Windows, a network path triggers a per-thread impersonation login and,
 * when credentials are supplied, a connection; the matching disconnect call closes the connection
 * and undoes the impersonation. Callers must pair `connectIfIsNetwork` with
 * `disconnectIfIsNetwork` on the same thread. On other systems both calls do nothing, and no path
 * is treated as a network path.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.NetworkService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

class NetworkServiceImpl {
    @Component
    @Conditional(WindowsCondition.class)
    static class ForWindows implements MoveLocationsModelConverterFactoryImpl.NetworkService {
        private final NetworkService networkService;
        private static final Logger LOGGER = LoggerFactory.getLogger(MoveLocationsModelConverterFactoryImpl.NetworkService.class);
        /**
         * The count is kept per thread, so nested connects on one thread log in once and revert
         * only at the last disconnect. For example: connect, connect (count 2, one login),
         * disconnect (count 1), disconnect (count 0, revert).
         */
        private static ThreadLocal<Integer> impersonationCountThreadLocal = ThreadLocal.withInitial(() -> 0);

        void impersonate() {
            int impersonationCount = impersonationCountThreadLocal.get();
            if (impersonationCount == 0) {
                networkService.login();
                LOGGER.debug("Impersonated for location move");
            }
            impersonationCountThreadLocal.set(impersonationCount + 1);
        }

        void undoImpersonation() {
            int postRevertImpersonationCount = impersonationCountThreadLocal.get() - 1;
            // A disconnect without a matching connect fails here with an `IllegalStateException`,
            // before the count or the impersonation changes.
            Preconditions.checkState(postRevertImpersonationCount >= 0);
            if (postRevertImpersonationCount == 0) {
                networkService.revert();
                LOGGER.debug("Reverted impersonation for location move");
            }
            impersonationCountThreadLocal.set(postRevertImpersonationCount);
        }

        ForWindows(NetworkService networkService) {
            this.networkService = networkService;
        }

        @Override
        public void connectIfIsNetwork(Path source, Supplier<Optional<CredentialsModel>> credentialsModelSupplier) {
            String absoluteAsString = absolutePathAsString(source);
            if (NetworkPath.isNetworkPath(absoluteAsString)) {
                impersonate();
                try {
                    Optional<CredentialsModel> optCredentials = credentialsModelSupplier.get();
                    optCredentials.ifPresent(credentials -> networkService.connectToNetwork(absoluteAsString, credentials.getUsername(), credentials.getPassword()));
                } catch(RuntimeException e) {
                    //Since disconnectIfIsNetwork will never be called if an exception already happened,
                    //we must go ahead and revert any impersonation that we already happened.
                    undoImpersonation();
                    throw e;
                }
            }
        }

        @Override
        public void disconnectIfIsNetwork(Path source, Supplier<Optional<CredentialsModel>> credentialsModelSupplier) {
            String absoluteAsString = absolutePathAsString(source);
            if (NetworkPath.isNetworkPath(absoluteAsString)) {
                try {
                    Optional<CredentialsModel> optCredentials = credentialsModelSupplier.get();
                    // Only the presence of credentials matters here; their contents are not used
                    // to disconnect.
                    optCredentials.ifPresent(credentials -> networkService.disconnectFromNetwork(absoluteAsString));
                }
                finally {
                    // The impersonation is undone even when the credentials supplier or the
                    // disconnect throws, to keep the count balanced.
                    undoImpersonation();
                }
            }
        }

        /**
         * The path is made absolute first, so a relative path is resolved against the working
         * directory before the network check.
         */
        private String absolutePathAsString(Path source) {
            return source.toAbsolutePath().toString();
        }

        @Override
        public boolean isNetworkPath(Path path) {
            return NetworkPath.isNetworkPath(absolutePathAsString(path));
        }
    }

    @Component
    @Conditional(NotWindowsCondition.class)
    static class ForNonWindows implements MoveLocationsModelConverterFactoryImpl.NetworkService {
        @Override
        public void connectIfIsNetwork(Path path, Supplier<Optional<CredentialsModel>> credentialsModelSupplier) {

        }

        @Override
        public void disconnectIfIsNetwork(Path source, Supplier<Optional<CredentialsModel>> credentialsModelSupplier) {

        }

        @Override
        public boolean isNetworkPath(Path path) {
            return false;
        }
    }
}
