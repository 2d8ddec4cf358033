/*
 * Tests access to a folder on hosts where WindowsCondition enables this bean. Local paths are
 * parsed into a TreePath and tested directly by the AccessAspect. Network paths go to
 * NetworkTesterService with credentials resolved through CredentialsManagerService. Credentials
 * with a blank password borrow the stored password under the saved id, and the same resolution is
 * used when comparing submitted credentials with the stored ones.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.network.NetworkTesterService;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(value = WindowsCondition.class)
public class WindowsLocationTesterService implements LocationTesterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsLocationTesterService.class);
    private final StringResource strRes;
    private final CredentialsManagerService credentialsManagerService;
    private final NetworkTesterService networkTesterService;
    private final TreePathFactory treePathFactory;

    public WindowsLocationTesterService(StringResource strRes, CredentialsManagerService credentialsManagerService, NetworkTesterService networkTesterService, TreePathFactory treePathFactory) {
        this.strRes = strRes;
        this.credentialsManagerService = credentialsManagerService;
        this.networkTesterService = networkTesterService;
        this.treePathFactory = treePathFactory;
    }


    /**
     * The credential and saved-id suppliers are invoked only for network paths, so local checks
     * never touch the credential store.
     */
    @Override
    public void testAccess(Path folder, Supplier<Optional<CredentialsModel>> credentialsModelSupplier, Supplier<Optional<UUID>> savedIdSupplier, FileTesterService.AccessAspect aspect, boolean useLegacyTraversal) throws InvalidPathException {

        String path = folder.toString();
        TreePath treePath = treePathFactory.parse(path);
        try {
            if (NetworkPath.isNetworkPath(path)) {
                Optional<CredentialsModel> credentials = credentialsModelSupplier.get();
                // The share is addressed by the parsed path rejoined with File.separator, and
                // useLegacyTraversal is passed through unchanged.
                networkTesterService.testNetworkShare(treePath.getFullPath(File.separator), getCredentials(credentials, savedIdSupplier.get()), aspect, useLegacyTraversal);
            } else {
                aspect.test(treePath);
            }
        } catch (NoCredentialPasswordException | IOException ex) {
            // A missing stored password and any I/O failure both surface as InvalidPathException
            // with the same localized title and the original message, after being logged with the
            // stack trace.
            LOGGER.error(ex.getMessage(), ex);
            throw new InvalidPathException(strRes.getString("location.invalid.location.title"), ex.getMessage());
        }
    }

    /**
     * Returns false when no saved id is given. Otherwise the submitted credentials are resolved as
     * for an access test, so a blank password is replaced by the stored one before the Optional
     * comparison. If the password is blank and nothing is stored under the id,
     * NoCredentialPasswordException is thrown instead of false.
     */
    @Override
    public boolean credentialsIsSame(CredentialsModel transferCredentials, Supplier<Optional<UUID>> savedIdSupplier) throws NoCredentialPasswordException {
        Optional<UUID> savedId = savedIdSupplier.get();
        if (savedId.isPresent()) {
            Optional<CredentialsModel> savedCredentials = credentialsManagerService.getCredentialModel(savedId.get());
            Optional<CredentialsModel> newCredentials = getCredentials(Optional.of(transferCredentials), savedId);
            return newCredentials.equals(savedCredentials);
        }
        return false;
    }

    /**
     * Empty input yields empty, and a non-blank password returns the input as given. For a null or
     * empty password, e.g. user alice with "" and a saved id whose record holds a password, the
     * result is a new model with alice and that stored password. With no saved id or no record, it
     * throws NoCredentialPasswordException.
     */
    private Optional<CredentialsModel> getCredentials(Optional<CredentialsModel> transferCredentialsModel, Optional<UUID> savedId) throws NoCredentialPasswordException {
        if (transferCredentialsModel.isPresent()) {
            CredentialsModel transferCredentials = transferCredentialsModel.get();

            if (Strings.isNullOrEmpty(transferCredentials.getPassword())) {
                if (savedId.isPresent()) {
                    Optional<CredentialsModel> credentialModel = credentialsManagerService.getCredentialModel(savedId.get());
                    if (credentialModel.isPresent()) {
                        return Optional.of(new CredentialsModel(transferCredentials.getUsername(), credentialModel.get().getPassword()));
                    }
                }
                throw new NoCredentialPasswordException(strRes.getString("location.stored.credentials.not.found"));
            } else {
                return transferCredentialsModel;
            }
        }
        return Optional.empty();
    }
}
