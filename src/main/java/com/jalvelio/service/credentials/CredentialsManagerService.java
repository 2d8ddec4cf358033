/*
 * Keeps a credentials store in which each location entry (id, type, credentialsId) points to a
 * shared credential entry, so that several locations can share one set of credentials without
 * duplicating them. Each change reads the whole model through the IO service, edits copies of its
 * two lists and writes a new model back with setModel. Adding or replacing links a location to an
 * existing equal credential where it can; otherwise it creates a new entry and drops the old one
 * unless another location still uses it. The encrypted store is also offered as a single metadata
 * item under "Credentials.store", which can be restored or reset.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.credentials.CredentialsManager;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialStoreModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.talrotro.meta.MetaDataUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsManagerService implements ConfigurableFeature, MetaDataService, CredentialsManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsManagerService.class);

    private final CredentialsManagerIOService credentialsManagerIOService;
    private final TreePathFactory treePathFactory;
    private final StringResource stringResource;
    private final MetaDataUtils metaDataUtils;

    CredentialsManagerService(
            CredentialsManagerIOService credentialsManagerIOService,
            TreePathFactory treePathFactory,
            StringResource stringResource,
            MetaDataUtils metaDataUtils) {
        this.credentialsManagerIOService = credentialsManagerIOService;
        this.treePathFactory = treePathFactory;
        this.stringResource = stringResource;
        this.metaDataUtils = metaDataUtils;
    }

    /**
     * Uses a fresh random id, so this always adds a new location. Because no previous credential
     * exists for it, an empty password throws NoCredentialPasswordException.
     */
    UUID addCredentials(CredentialsModel credentials, CredentialsType type) throws NoCredentialPasswordException, IOException {
        UUID id = UUID.randomUUID();
        addOrReplaceCredentialsModel(new CredentialTransferModel(id, type, credentials));
        return id;
    }

    @Override
    public void addOrReplaceCredentials(UUID id, CredentialsType type, CredentialsModel credentials) throws IOException {
        addOrReplaceCredentialsModel(new CredentialTransferModel(id, type, credentials));
    }

    /**
     * The lists are copied because the default model from getCredentialsManagerModel holds
     * Collections.emptyList, which cannot be edited in place.
     */
    public void addOrReplaceCredentialsModel(CredentialTransferModel credential) throws IOException, NoCredentialPasswordException {
        CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
        List<CredentialEntryModel> credentialsList = Lists.newArrayList(credentialsManagerModel.getCredentials());
        List<CredentialStoreModel> locationsList = Lists.newArrayList(credentialsManagerModel.getEntries());

        addOrReplaceCredentialsModel(credential, locationsList, credentialsList);
        credentialsManagerIOService.setModel(new CredentialsManagerModel(locationsList, credentialsList));
    }

    public Optional<CredentialsModel> getCredentialModel(UUID id, CredentialsManagerModel credentialsManagerModel) {
        Optional<CredentialStoreModel> locationModel = credentialsManagerModel.getEntries().stream()
                .filter(location -> location.getId().equals(id))
                .findAny();
        return getCredentialModel(credentialsManagerModel, locationModel);
    }

    public Optional<CredentialsModel> getCredentialModel(UUID id) {
        CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
        return getCredentialModel(id, credentialsManagerModel);
    }

    /**
     * Only the username is carried over into the returned model; it is built without the stored
     * password.
     */
    public Optional<CredentialsModel> getCredentialTransferModel(UUID id) {
        return getCredentialModel(id).map(credential -> new CredentialsModel(credential.getUsername()));
    }

    public void removeCredentialModel(UUID id) throws IOException {
        CredentialsManagerModel credentialsManagerModel = getCredentialsManagerModel();
        List<CredentialStoreModel> locationsList = Lists.newArrayList(credentialsManagerModel.getEntries());
        List<CredentialEntryModel> credentialsList = Lists.newArrayList(credentialsManagerModel.getCredentials());

        Optional<CredentialStoreModel> locationModel = locationsList.stream()
                .filter(location -> location.getId().equals(id))
                .findAny();

        // The location is removed before removeCredentials runs, so that check sees only the
        // remaining locations.
        locationModel.ifPresent(locationsList::remove);

        // Example: if locations A and B both point to credential C1, removing A keeps C1; removing
        // B afterwards also deletes C1.
        locationModel.ifPresent(removedLocation -> removeCredentials(locationsList, credentialsList, removedLocation));

        credentialsManagerIOService.setModel(new CredentialsManagerModel(locationsList, credentialsList));
    }

    public CredentialsManagerModel getCredentialsManagerModel() {
        // With no stored model, this returns an empty model instead of an empty Optional, so
        // callers can always read both lists.
        return credentialsManagerIOService.getModel().orElse(new CredentialsManagerModel(Collections.emptyList(), Collections.emptyList()));
    }

    public Optional<CredentialsModel> getCredentialModel(CredentialsManagerModel credentialsManagerModel, UUID id) {
        Optional<CredentialStoreModel> locationModel = credentialsManagerModel.getEntries().stream()
                .filter(location -> location.getId().equals(id))
                .findAny();
        return getCredentialModel(credentialsManagerModel, locationModel);
    }

    public Optional<CredentialsManagerModel> getCredentialsManagerModel(String encryptionKey, byte[] encryptedData) {
        return credentialsManagerIOService.getCredentialsManagerModel(encryptionKey, encryptedData);
    }

    /**
     * Resolves a location to its credential by matching credentialsId. The result is empty if the
     * location is missing or its credentialsId has no entry.
     */
    private Optional<CredentialsModel> getCredentialModel(CredentialsManagerModel credentialsManagerModel, Optional<CredentialStoreModel> credentialStoreModel) {
        return credentialStoreModel
                .flatMap(store -> credentialsManagerModel.getCredentials().stream()
                        .filter(credential -> credential.getCredentialsId().equals(store.getCredentialsId()))
                        .map(CredentialEntryModel::getCredentials)
                        .findAny());
    }

    /**
     * The credential entry is deleted only when no remaining location references its
     * credentialsId.
     */
    private void removeCredentials(List<CredentialStoreModel> locationsList, List<CredentialEntryModel> credentialsList, CredentialStoreModel removedLocation) {
        if (!locationsList.stream().anyMatch(location -> location.getCredentialsId().equals(removedLocation.getCredentialsId()))) {
            credentialsList.removeIf(credential -> credential.getCredentialsId().equals(removedLocation.getCredentialsId()));
        }
    }

    /**
     * Works on the caller's mutable lists, which addOrReplaceCredentialsModel writes back
     * afterwards. The location with the transfer's id is replaced in place, or added if it is new.
     */
    private void addOrReplaceCredentialsModel(CredentialTransferModel credentialTransfer, List<CredentialStoreModel> entryList, List<CredentialEntryModel> credentialsList) throws NoCredentialPasswordException {
        Optional<CredentialStoreModel> previousLocation = entryList.stream()
                .filter(entry -> entry.getId().equals(credentialTransfer.getId()))
                .findAny();

        Optional<CredentialEntryModel> previousCredential = previousLocation
                .flatMap(locationModel -> credentialsList.stream()
                        .filter(credential -> credential.getCredentialsId().equals(locationModel.getCredentialsId()))
                        .findAny());

        // Must run before any list is changed, so that a missing password throws before anything
        // is edited.
        CredentialsModel newCredentials = createCredentials(credentialTransfer.getCredentials(),
                previousCredential.map(CredentialEntryModel::getCredentials));

        // Includes the credentialsId of the previous location for this id, so resubmitting
        // unchanged credentials relinks to the same entry.
        Set<UUID> credentialsIdList = entryList.stream()
                .map(CredentialStoreModel::getCredentialsId)
                .collect(Collectors.toSet());

        // The keys come from a set, so toMap sees no duplicate keys. A location whose
        // credentialsId has no entry maps to an empty Optional.
        Map<UUID, Optional<CredentialsModel>> relatedCredentialsMap = credentialsIdList.stream()
                .collect(Collectors.toMap(id -> id, id -> getDecryptedCredentials(credentialsList, id)));

        CredentialStoreModel.Builder builder = new CredentialStoreModel.Builder();
        builder.id(credentialTransfer.getId());
        builder.type(credentialTransfer.getType());

        // True only when this id already had a location and some other location shares that
        // location's credentialsId.
        boolean isCredentialsUsedByOthers = entryList.stream().anyMatch(entry -> checkIfPresent(credentialTransfer, previousLocation, entry));

        linkToCredential(newCredentials, credentialsList, previousCredential, relatedCredentialsMap, builder, isCredentialsUsedByOthers);

        // The old location is removed only after linking, and then replaced, so each id keeps
        // exactly one location entry.
        previousLocation.ifPresent(entryList::remove);

        entryList.add(builder.build());
    }

    /**
     * Ignores the location being replaced itself and compares entry against the previous
     * location's credentialsId; with no previous location the result is always false.
     */
    private boolean checkIfPresent(CredentialTransferModel credentialTransfer, Optional<CredentialStoreModel> previousLocation, CredentialStoreModel entry) {
        return previousLocation
                .filter(credentialStoreModel -> !entry.getId().equals(credentialTransfer.getId()) && entry.getCredentialsId()
                        .equals(credentialStoreModel.getCredentialsId()))
                .isPresent();
    }

    /**
     * On the first related credential equal to newCredentials, the location reuses that
     * credentialsId and nothing is added. Example: if A and B share C1 and A is updated with a new
     * password, nothing matches and B still uses C1, so C1 is kept and A gets a new C2. Which of
     * several equal entries is chosen depends on map iteration order.
     */
    private void linkToCredential(CredentialsModel newCredentials, List<CredentialEntryModel> credentialsList, Optional<CredentialEntryModel> previousCredential, Map<UUID, Optional<CredentialsModel>> relatedCredentialsMap, CredentialStoreModel.Builder builder, boolean isCredentialsUsedByOthers) throws NoCredentialPasswordException {
        for (Map.Entry<UUID, Optional<CredentialsModel>> relatedCredential : relatedCredentialsMap.entrySet()) {
            Optional<CredentialsModel> credentialsModel = relatedCredential.getValue();
            if (credentialsModel.isPresent() && newCredentials.equals(credentialsModel.get())) {
                builder.credentialsId(relatedCredential.getKey());
                return;
            }
        }
        if (!isCredentialsUsedByOthers) {
            // An unshared previous credential would otherwise be left with no location pointing to
            // it.
            previousCredential.ifPresent(credentialsList::remove);
        }
        UUID credentialsId = UUID.randomUUID();
        credentialsList.add(new CredentialEntryModel(credentialsId, newCredentials));
        builder.credentialsId(credentialsId);
    }

    /**
     * Returns the stored CredentialsModel whose credentialsId equals id, or empty if there is
     * none.
     */
    private Optional<CredentialsModel> getDecryptedCredentials(List<CredentialEntryModel> credentialsList, UUID id) {
        return credentialsList.stream()
                .filter(credential -> credential.getCredentialsId().equals(id))
                .map(CredentialEntryModel::getCredentials)
                .findAny();
    }

    /**
     * A null or empty password means keep the old one. Example: new (bob, "") with previous
     * (alice, "s3") gives (bob, "s3"). With no previous credential it throws instead.
     */
    private CredentialsModel createCredentials(CredentialsModel credentialsNew, Optional<CredentialsModel> previousCred) throws NoCredentialPasswordException {
        if (Strings.isNullOrEmpty(credentialsNew.getPassword())) {
            if (!previousCred.isPresent()) {
                throw new NoCredentialPasswordException("No previous stored credentials found");
            } else {
                return new CredentialsModel(credentialsNew.getUsername(), previousCred.get().getPassword());
            }
        } else {
            return credentialsNew;
        }
    }

    /**
     * Always supported and enabled, whatever the settings hold.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return true;
    }

    /**
     * Returns one item when the IO service has encrypted bytes and an empty list otherwise.
     */
    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        return credentialsManagerIOService.getEncryptedBytes()
                .map(bytes -> Collections.singletonList(
                        new MetaDataItem(treePathFactory.create("Credentials.store"), bytes)))
                .orElse(Collections.emptyList());
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Uses the same tree path as metaData, so exported bytes are restored under the key they
        // were saved with.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create("Credentials.store"));
    }

    @Override
    public void reset() {
        // Failures are logged and swallowed, so reset never throws to its caller.
        try {
            LOGGER.debug("Resetting credentials");
            credentialsManagerIOService.reset();
        } catch (IOException e) {
            LOGGER.error(stringResource.format("could.not.reset.feature.0", CredentialsManagerService.class.getSimpleName()), e);
        }
    }
}
