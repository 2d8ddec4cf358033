/*
 * Converts the server entries of one Capita user module between decrypted and encrypted credential
 * forms, and fills blank passwords from the copy already stored. Each method reads the module from
 * model.getUser(), sends its servers' authentication models through the injected
 * AuthenticationService, and rebuilds the module with a new server set. applyAuthenticationModel
 * copies the resulting credentials, encrypted credentials and decryption-error flag onto a builder
 * copy of each server. Password injection matches an incoming server to the stored one by id
 * through CapitaUtils before asking the service to take the stored password info. Results are
 * built through builders and are not set on the inputs.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaSqlServerModel;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.dto.capita.CapitaUserServerModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationService;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CapitaAuthenticationService {

    private final AuthenticationService authenticationService;
    private final StringResource strRes;

    /**
     * The module must exist in the user map, otherwise get returns null and getServers throws
     * NullPointerException. Results go into a HashSet, so servers that compare equal after
     * decryption are kept only once.
     */
    public CapitaUserModuleModel decryptionServersCredentials(CapitaModel model, CapitaModule capitaModule) {
        CapitaUserModuleModel moduleModel = model.getUser().get(capitaModule);
        Set<CapitaUserServerModel> serverModels = new HashSet<>();
        moduleModel.getServers().forEach(s -> serverModels.add(decryptionServerCredentials(s)));
        return CapitaUserModuleModel.builder(moduleModel).servers(serverModels).build();
    }

    /**
     * Decrypts only the server with the given id. Preconditions.checkState throws
     * IllegalStateException when the module holds no server with that id.
     */
    CapitaUserServerModel decryptionServerCredentials(CapitaModel model, CapitaModule module, UUID serverId) {
        CapitaUserModuleModel userModuleModel = model.getUser().get(module);
        Optional<CapitaUserServerModel> optionalCapitaUserServerModel = CapitaUtils.getUserServerModel(userModuleModel.getServers(), serverId);
        Preconditions.checkState(optionalCapitaUserServerModel.isPresent(), "No user configured server found");
        AuthenticationModel authenticationModel = authenticationService.decryptCredentialsData(
                optionalCapitaUserServerModel.get().getAuthenticationModel());
        return applyAuthenticationModel(authenticationModel, optionalCapitaUserServerModel.get());
    }

    public CapitaUserModuleModel injectPassword(CapitaModel model, CapitaModule capitaModule,
            CapitaUserModuleModel moduleModelNew)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        // A module missing from the stored model is replaced by a default-built one, so the lookup
        // below has nothing to match against.
        CapitaUserModuleModel moduleModelDisk = model.getUser().getOrDefault(capitaModule,
                CapitaUserModuleModel.builder().build());
        Set<CapitaUserServerModel> capitaUserServerModels = new HashSet<>();
        for (CapitaUserServerModel serverModelNew: moduleModelNew.getServers()){
            AuthenticationModel authenticationModelNew = serverModelNew.getAuthenticationModel();
            Optional<CapitaUserServerModel> serverModelDisk = CapitaUtils.getUserServerModel(moduleModelDisk.getServers(), serverModelNew.getId());
            // Example: an incoming server whose credentials have password "" takes its password
            // info from the stored server with the same id, while one with password "secret" keeps
            // its own model unchanged.
            AuthenticationModel authenticationModel = injectServerPassword(authenticationModelNew, serverModelDisk);
            capitaUserServerModels.add(applyAuthenticationModel(authenticationModel, serverModelNew));
        }
        return CapitaUserModuleModel.builder(moduleModelNew).servers(capitaUserServerModels).build();
    }

    /**
     * Does the same password injection for a single SQL server model, but returns only the
     * resulting authentication model, not a rebuilt server.
     */
    AuthenticationModel injectPassword(CapitaModel model, CapitaModule capitaModule, CapitaSqlServerModel serverNew)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        CapitaUserModuleModel moduleModelDisk = model.getUser()
                .getOrDefault(capitaModule, CapitaUserModuleModel.builder().build());
        Optional<CapitaUserServerModel> serverModelDisk = CapitaUtils.getUserServerModel(moduleModelDisk.getServers(), serverNew.getId());
        return injectServerPassword(serverNew.getAuthenticationModel(), serverModelDisk);
    }

    /**
     * The first checked exception from any server aborts the whole module, so the caller either
     * gets every server encrypted or none.
     */
    CapitaUserModuleModel encryptServersCredentials(CapitaUserModuleModel moduleModel)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        Set<CapitaUserServerModel> serverModels = new HashSet<>();
        for (CapitaUserServerModel serverModel: moduleModel.getServers()) {
            serverModels.add(encryptServerCredentials(serverModel));
        }
        return CapitaUserModuleModel.builder(moduleModel).servers(serverModels).build();
    }

    private CapitaUserServerModel decryptionServerCredentials(CapitaUserServerModel serverModel) {
        AuthenticationModel authenticationModel = authenticationService.decryptCredentialsData(serverModel.getAuthenticationModel());
        return applyAuthenticationModel(authenticationModel, serverModel);
    }

    private CapitaUserServerModel encryptServerCredentials(CapitaUserServerModel serverModel)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        // Only servers without encrypted credentials are sent for encryption. Servers that already
        // have them keep that encrypted form and only have their plain credentials set to null.
        if (!serverModel.getAuthenticationModel().getCredentialsEncrypted().isPresent()) {
            AuthenticationModel authenticationModel = authenticationService.encryptAuthenticationData(
                    serverModel.getAuthenticationModel());
            return applyAuthenticationModel(authenticationModel, serverModel);
        }
        return CapitaUserServerModel.builder(serverModel).credentials(null).build();
    }

    private AuthenticationModel injectServerPassword(AuthenticationModel authenticationModelNew,
            Optional<CapitaUserServerModel> serverDiskModel)
            throws IOException, InvalidSettingKeyException, NoSuchAlgorithmException, InvalidCredentialsException {
        Optional<CredentialsModel> credentials = authenticationModelNew.getCredentials();
        // A null or empty password in present credentials means the stored password should be
        // kept. With no stored server there is nothing to take it from, so
        // InvalidCredentialsException is thrown. Absent credentials, or a non-empty password,
        // return the new model as it came in.
        if (credentials.isPresent() && Strings.isNullOrEmpty(credentials.get().getPassword())) {
            if (serverDiskModel.isPresent()) {
                return authenticationService.injectCredentialPasswordInfo(credentials.get(),
                        serverDiskModel.get().getAuthenticationModel());
            }
            throw new InvalidCredentialsException(strRes.getString("authentication.invalid.credentials"));
        }
        return authenticationModelNew;
    }

    /**
     * Absent optionals become null in the builder, so a value missing from the authentication
     * model clears the server's old value rather than keeping it.
     */
    private CapitaUserServerModel applyAuthenticationModel(AuthenticationModel authenticationModel,
            CapitaUserServerModel serverModel) {
        return CapitaUserServerModel.builder(serverModel)
                .credentials(authenticationModel.getCredentials().orElse(null))
                .credentialsEncrypted(authenticationModel.getCredentialsEncrypted().orElse(null))
                .decryptionError(authenticationModel.isDecryptionError())
                .build();
    }
}
