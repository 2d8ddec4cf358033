/*
 * Keeps the set of configured network shares, grouped by server and stored through NetworkModelIO,
 * and exposes it to the UI, to backup runs and to backup metadata. addNetworkVolume is the main
 * write path. It loads the stored model, checks the path, and tests the connection. It then merges
 * the share into a copied server set, stores or drops the share's credentials, and saves the model
 * last. Readers go through getNetworkModel, which loads from disk while the networkModel field is
 * null; every save clears that field. File browsing logs in to a share before listing and always
 * reverts the network service afterwards.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.NetworkService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.dto.networks.NetworkRequestModel;
import com.jalvelio.dto.networks.NetworkRequestServerModel;
import com.jalvelio.dto.networks.NetworkRequestShareModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.errors.win32.NetworkNameNotFoundException;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.service.files.FilesService;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafNetworkVolume;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrotro.meta.MetaDataUtils;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Windows-only feature for backing up network shares; its selection state lives in
 * BackupSetService, and its share configuration lives in NetworkModelIO and the credentials
 * manager.
 */
@Component
public class NetworkFeatureService implements Feature, ConfigurableFeature, IdentifiableFeature,
                                                            MutableFeatureService, MetaDataService, FileSelectionService {

   private static final Logger LOGGER = LoggerFactory.getLogger(NetworkFeatureService.class);
   private final BackupSetService backupSetService;
   private final NetworkModelIO networkModelIO;
   private final StorageSystemFactory storageSystemFactory;
   private final FilesService filesService;
   private final TreePathFactory treePathFactory;
   private final CredentialsManagerService credentialsmanagerservice;
   private final NetworkService networkService;
   private final NetworkTesterService networkTesterService;
   private final StringResource strRes;
   private final MetaDataUtils metaDataUtils;

   /**
    * While null, getNetworkModel reads the model from disk; saveNetworkModel and
    * getAllNetworkVolumes reset it to null so later reads see the latest saved configuration.
    */
   private NetworkModel networkModel = null;

   @Autowired
   public NetworkFeatureService(NetworkModelIO networkModelIO, BackupSetService backupSetService,
                                StorageSystemFactory storageSystemFactory, StringResource strRes,
                                TreePathFactory treePathFactory,
                                CredentialsManagerService credentialsmanagerservice, NetworkService networkService,
                                NetworkTesterService networkTesterService, MetaDataUtils metaDataUtils) {
      this.backupSetService = backupSetService;
      this.networkModelIO = networkModelIO;
      this.storageSystemFactory = storageSystemFactory;
      this.strRes = strRes;
      // FilesService is built here from the string resources instead of being injected, so each
      // instance of this service has its own.
      this.filesService = new FilesService(strRes);
      this.treePathFactory = treePathFactory;
      this.credentialsmanagerservice = credentialsmanagerservice;
      this.networkService = networkService;
      this.networkTesterService = networkTesterService;
      this.metaDataUtils = metaDataUtils;
   }

   @Override
   public boolean isSupported() {
      // Support is decided by the OS that JNA reports, so on any non-Windows host snap() yields no
      // backup set.
      return Platform.isWindows();
   }

   /**
    * The settings are ignored; the feature counts as enabled in every case.
    */
   public boolean isEnabled(SettingStore settings) {
      return isEnabled();
   }

   public boolean isEnabled() {
      return true;
   }

   /**
    * Uses the unrefreshed network selection; the feature is empty when no inclusion root is
    * selected.
    */
   public boolean isEmpty(SettingStore settings) {
      return !backupSetService.getNetworkSelectionModel(false).hasInclusionRoots();
   }

   /**
    * Readiness depends only on whether a network selection exists; the string resources and issue
    * handler passed in play no part.
    */
   public boolean isReady(StringResource strRes, SettingStore settings, IssueHandler issueHandler) {
      return !isEmpty(settings);
   }

   @Override
   public void reset() {
      try {
         LOGGER.debug("Resetting network configurations");
         // A failed reset is only logged, so callers cannot tell whether the stored configuration
         // was cleared.
         networkModelIO.reset();
      } catch (IOException e) {
         LOGGER.error(strRes.format("could.not.reset.feature.0", NetworkFeatureService.class.getSimpleName()), e);
      }
   }

   @Override
   public int getId() {
      return FeatureType.NETWORK_SHARES.getId();
   }

   @Override
   public String getInternalName() {
      return FeatureType.NETWORK_SHARES.getName();
   }

   public Collection<String> getConfiguredNetworkShares() {
      NetworkDomainModel networkModel = new NetworkDomainModel(treePathFactory, getNetworkModel());
      return networkModel.getVolumes();
   }

   public Optional<CredentialsModel> getNetworkCredentials(String volume)
         throws InvalidNetworkPathException {

      // Stored credentials are returned only when the share has credentials enabled; a share with
      // saved credentials but the flag off yields empty.
      return getNetworkVolume(volume.toLowerCase()).flatMap(network -> network.isCredentialsEnabled() ?
            network.getCredentials() :
            Optional.empty());
   }

   public Optional<NetworkRequestLocationModel> getTransferNetworkVolume(String volume)
         throws InvalidNetworkPathException {

      return getNetworkVolume(volume.toLowerCase()).flatMap(network -> {
         // Credentials are reduced to the username alone, so the password never leaves this model.
         Optional<CredentialsModel> credentialsModel = network.getCredentials().map(credentials ->
               new CredentialsModel(credentials.getUsername()));
         return Optional.of(new NetworkRequestLocationModel(network.getLocation(), network.isFilesMarkedOfflineSkipped(),
               network.isCredentialsEnabled(), credentialsModel, network.isUseLegacyTraversal()));
      });
   }

   public String addNetworkVolume(NetworkShareTransferModel model)
         throws IOException, InvalidNetworkPathException, InvalidCredentialsException,
         DuplicateNetworkShareException {

      // Each new share gets a fresh random server id and share id; the server id is replaced later
      // if a server with the same name already exists.
      return addNetworkVolume(model, UUID.randomUUID(), UUID.randomUUID());
   }

   public String addNetworkVolume(final NetworkShareTransferModel model, final UUID serverId, final UUID shareId)
         throws IOException, InvalidNetworkPathException,
            InvalidCredentialsException, DuplicateNetworkShareException {

      // Always reads the stored model from disk instead of the in-memory field, so merges start
      // from what was last saved.
      NetworkModel diskModel = networkModelIO.load();
      UUID newServerID = serverId;

      String volume = model.getVolume();
      // The path is checked before any connection test, so a malformed path fails fast with
      // InvalidNetworkPathException and nothing is changed.
      if (!NetworkPath.isNetworkPath(volume)) {
         String msg = strRes.getString("ui.network.volume.error");
         LOGGER.error(msg);
         throw new InvalidNetworkPathException(msg);
      }

      // The connection test runs before any change; if it throws, neither the model nor the
      // credentials are touched.
      testNetworkConnection(model, shareId);

      // The servers are copied into a new mutable set so they can be removed and re-added while
      // merging.
      Set<NetworkServerModel> servers = Sets.newHashSet(diskModel.getServers());

      // Collectors.toMap throws IllegalStateException if two stored servers share a name, so
      // server names are expected to be unique.
      Map<String, NetworkServerModel> serversMap = servers.stream()
         .collect(Collectors.toMap(NetworkServerModel::getName, server -> server));

      NetworkPath networkPath = NetworkPath.toNetworkSharePath(treePathFactory, volume);
      String serverName = networkPath.getServerName();
      String shareName = networkPath.getShareName();

      // The server is looked up twice: by name, to see whether the target server is already
      // configured, and by the caller's server id, to find where the share lived before an edit.
      NetworkServerModel networkServerModel = serversMap.get(serverName);
      Optional<NetworkServerModel> oldServer =
            servers.stream().filter(server -> server.getId().equals(serverId)).findAny();
      if (networkServerModel == null) {
         // The share is moving to a server name not yet configured, so a new random server id is
         // chosen and the share is taken off its old server. Example: share s1 on server "alpha"
         // (id A), now edited to a "beta" path with server id A, finds no "beta", removes s1 from
         // A and creates a new server holding s1.
         if (oldServer.isPresent()) {
            newServerID = UUID.randomUUID();
            NetworkServerModel oldNetworkServer = oldServer.get();
            removeOldShare(shareId, servers, oldNetworkServer, oldNetworkServer.getShares());
         }
         servers.add(new NetworkServerModel(newServerID, serverName, Sets.newHashSet(
               new NetworkShareModel(shareId, model.isFilesMarkedOfflineSkipped(), model.isCredentialsEnabled(),
                     shareName, model.isUseLegacyTraversal()))));
      } else {
         // An existing server keeps its stored id, which is returned in the result.
         newServerID = networkServerModel.getId();
         Set<NetworkShareModel> shares = Sets.newHashSet(networkServerModel.getShares());

         Map<String, NetworkShareModel> sharesMap = shares.stream()
               .collect(Collectors.toMap(NetworkShareModel::getName, share -> share));

         NetworkShareModel networkShareModel = sharesMap.get(shareName);

         // && binds tighter than ||, so this branch runs when the share name is new on this
         // server, or when the same share id is kept but any flag changed. Example: share "docs"
         // with the same id and credentials switched from off to on enters here. In the else
         // branch networkShareModel cannot be null.
         if (networkShareModel == null ||
               (networkShareModel.isCredentialsEnabled() != model.isCredentialsEnabled() ||
                  networkShareModel.isFilesMarkedOfflineSkipped() != model.isFilesMarkedOfflineSkipped() ||
                  networkShareModel.isUseLegacyTraversal() != model.isUseLegacyTraversal()) &&
               shareId.equals(networkShareModel.getId())) {
            // When the previous server is known, removeOldShare takes the entry with this share id
            // out of the copied shares. For example, if this share id used to be "docs" on the
            // same server and is now "data", "docs" is removed before "data" is added.
            oldServer.ifPresent(server -> removeOldShare(shareId, servers, server, shares));
            shares.add(new NetworkShareModel(shareId, model.isFilesMarkedOfflineSkipped(), model.isCredentialsEnabled(),
                  shareName, model.isUseLegacyTraversal()));
            // The server is replaced instead of mutated: the old instance is removed from the set
            // and a new one with the same id and name and the updated shares is added.
            servers.remove(networkServerModel);
            servers.add(new NetworkServerModel(newServerID, networkServerModel.getName(), shares));
         } else {
            // The name is already configured here: a different share id means a duplicate and is
            // rejected, while the same id with unchanged flags leaves the model as it is but still
            // updates credentials below.
            if (!shareId.equals(networkShareModel.getId())) {
               String msg = MessageFormat
                     .format(strRes.getString("Path supplied is already configured ''{0}''"), volume);
               LOGGER.error(msg);
               throw new DuplicateNetworkShareException(msg);
            }
         }
      }

      // Servers left with no shares after a move are dropped before saving.
      servers.removeIf(server -> server.getShares().isEmpty());

      // Supplied credentials are stored under the share id; without them, any stored credentials
      // for the share are removed, and a failure to do so is only logged.
      if (model.getCredentials().isPresent()) {
         addNetworkCredentials(model, shareId);
      } else {
         try {
            // no credentials supplied, drop any stored for this share
            credentialsmanagerservice.removeCredentialModel(shareId);
         } catch (IOException e) {
            LOGGER.debug("Could not remove old network share credentials");
         }
      }
      // The model is saved last, so a credential failure above (InvalidCredentialsException)
      // leaves the stored model unchanged.
      saveNetworkModel(servers);

      // Returns "serverId/shareId", the same form used as the location in getNetworkVolume.
      return MessageFormat.format("{0}/{1}", newServerID.toString(), shareId.toString());
   }

   /**
    * Removes the share from the server with the given id and deletes its credentials even when no
    * such server exists. Servers left empty are dropped before the model is saved.
    */
   public void removeShare(UUID serverId, UUID shareId) throws IOException {
      NetworkModel diskModel = networkModelIO.load();
      Set<NetworkServerModel> servers = diskModel.getServers();
      Optional<NetworkServerModel> oldServer =
            servers.stream().filter(server -> server.getId().equals(serverId)).findAny();
      if (oldServer.isPresent()) {
         Set<NetworkShareModel> shares = oldServer.get().getShares();
         removeOldShare(shareId, servers, oldServer.get(), shares);
      }
      credentialsmanagerservice.removeCredentialModel(shareId);
      servers.removeIf(server -> server.getShares().isEmpty());
      saveNetworkModel(servers);
   }

   /**
    * Both snapshot entry points ignore the storage system and build the same editor service
    * through snap().
    */
   @Override
   public Optional<FileSelectionEditorService> snapForBackup(StorageSystem storageSystem) {
      return snap();
   }

   @Override
   public Optional<FileSelectionEditorService> snapForSize(StorageSystem storageSystem) {
      return snap();
   }

   /**
    * The network backup set of a run, whose shares are registered as the run's network volumes;
    * none where network shares are not supported or nothing is selected.
    */
   private Optional<FileSelectionEditorService> snap() {
      // A cheap unrefreshed check decides whether there is anything to back up; only then is the
      // refreshed selection fetched.
      if (!isSupported() || !backupSetService.getNetworkSelectionModel(false).hasInclusionRoots()) {
         return Optional.empty();
      }
      BasicSelectionModel selection = backupSetService.getNetworkSelectionModel(true);
      // The domain model is built once at snap time, so the volumes it registers later match the
      // configuration as it was when the snapshot was taken.
      NetworkDomainModel domainModel = new NetworkDomainModel(treePathFactory, getNetworkModel());
      return Optional.of(new FileSelectionEditorService() {
         @Override
         public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel,
                                                               FileRedirectTracker fileRedirectTracker) {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            // Each call rebuilds a fresh layered editor from the saved form of the captured
            // selection, so edits made through the returned selections are kept apart from it.
            SelectionIO.load(SelectionIO.save(selection), treePathFactory.create(), editor);
            return new FeatureFileSelections(FeatureType.NETWORK_SHARES, editor);
         }

         @Override
         public void registerNetworkVolumes(StorageSystem storageSystem) {
            domainModel.registerNetworkVolumes(storageSystem);
         }
      });
   }

   public NetworkTransferModel getTransferModel(boolean refresh) {

      // The refresh flag is passed straight through to the backup set service; the result is the
      // selection in its saved form.
      BasicSelectionModel model = backupSetService.getNetworkSelectionModel(refresh);
      return new NetworkTransferModel(SelectionIO.save(model));
   }

   public NetworkRequestModel getAllNetworkVolumes() throws IOException {
      // ensure that if volumes are removed from disk, they do not continue to load from ram
      networkModel = null;
      NetworkModel diskModel = networkModelIO.load();
      // Builds one request model per stored server, and per share attaches the credential transfer
      // model the credentials manager returns for that share's id.
      Set<NetworkRequestServerModel> servers = Sets.newHashSet();
      Set<NetworkServerModel> diskServers = diskModel.getServers();
      diskServers.forEach(server -> {
         Set<NetworkRequestShareModel> shares = Sets.newHashSet();
         server.getShares().forEach(share -> {
               Optional<CredentialsModel> credentialTransferModel =
                     credentialsmanagerservice.getCredentialTransferModel(share.getId());
               shares.add(new NetworkRequestShareModel(share.getId(), share.getName(),
                     share.isFilesMarkedOfflineSkipped(), share.isCredentialsEnabled(), credentialTransferModel,
                     share.isUseLegacyTraversal()));
            }
         );
         servers.add(new NetworkRequestServerModel(server.getId(), server.getName(), shares));
      });

      return new NetworkRequestModel(servers);
   }

   /**
    * Lists files under a network path for the UI. An empty path lists only the configured volumes
    * without connecting. Otherwise it registers the volumes, logs in, lists files, and then
    * disconnects and reverts.
    */
   public FilesModel getFilesModel(String[] requestedPath) {
      NetworkDomainModel networkModel = new NetworkDomainModel(treePathFactory, getNetworkModel());

      StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
      BasicSelectionModel basicSelectionModel = backupSetService.getNetworkSelectionModel(false);
      TreePath targetPath = storageSystem.getTreePathFactory().create(requestedPath);
      // return list of all network volumes if none is found in the path
      if (requestedPath.length == 0) {
         return addNetworkLeaves(targetPath, basicSelectionModel, networkModel.getVolumes());
      }
      // Volumes must be registered with the storage system before getFiles can resolve paths on
      // the share.
      networkModel.registerNetworkVolumes(storageSystem);

      // login returns 0 only when connectToNetwork reports success; every early exit gives -1, so
      // the disconnect below runs only after a real connection.
      int errorCode = login(targetPath);
      try {
         return filesService.getFiles(storageSystem, basicSelectionModel, targetPath);
      } finally {
         // only disconnect when the login actually connected
         if (errorCode == 0) {
            networkService.disconnectFromNetwork(targetPath.getRoot().getName());
         }
         // revert runs in every case, even if getFiles throws or no login happened.
         networkService.revert();
      }
   }

   /**
    * Package-private so collaborators in this package can read the configuration; a load failure
    * is logged and an empty model is returned, so callers never get null.
    */
   NetworkModel getNetworkModel() {
      // load network model from disk for ui if it's not saved to ram
      if (networkModel == null) {
         try {
            return networkModelIO.load();
         }
         catch (IOException ex) {
            LOGGER.error(strRes.getString("could.not.load.network.model"));
         }
      }
      // fall back to an empty model
      return new NetworkModel();
   }

   public void rememberNode(TreePath treePath) throws IOException {
      // Only a share root is accepted; a deeper path or a server-only path fails with
      // IllegalArgumentException before anything is registered.
      Preconditions
            .checkArgument(NetworkPath.isNetworkShare(treePath),
                  strRes.getString("add.network.volume.invalid.path"));
      StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
      NetworkVolume volume = storageSystem.addNetworkVolume(treePath.getFullPath(File.separator));

      try {
         // Locating the path proves the share can be reached before it is stored; an unknown
         // network name and other I/O errors are both turned into IllegalArgumentException with a
         // localized message.
         storageSystem.getVolumeEntrySystem(volume, treePath).locate(treePath);
      } catch (NetworkNameNotFoundException ex) {
         throw new IllegalArgumentException(
               MessageFormat.format(strRes.getString("add.network.volume.inaccessible.0"),
                     "The network name cannot be found"), ex);
      } catch (IOException ex) {
         throw new IllegalArgumentException(
               MessageFormat.format(strRes.getString("ui.network.volume.error"), ex.getMessage()), ex);
      }

      try {
         // The share is stored with all flags off and no credentials, through the overload that
         // picks random ids.
         addNetworkVolume(new NetworkShareTransferModel(volume.getName(), false, false,
               Optional.empty(), false));
      } catch (InvalidNetworkPathException ex) {
         throw new IllegalArgumentException(strRes.getString("add.network.volume.invalid.path"), ex);
      } catch (DuplicateNetworkShareException ex) {
         throw new IllegalArgumentException(strRes.getString("add.network.volume.duplicate"), ex);
      } catch (InvalidCredentialsException | IOException ex) {
         // Credential and save failures are reported together as a failure to save the network
         // model.
         throw new IOException(strRes.getString("could.not.save.network.model"), ex);
      }
   }

   public void rememberItem(TreePath treePath) {
      throw new UnsupportedOperationException("remember item unsupported");
   }

   /**
    * A share root is cleared from the selection and removed from the configuration. A deeper
    * network path is removed from the selection only. Any other path is rejected.
    */
   public void forgetNode(TreePath treePath) throws IOException {
      if (NetworkPath.isNetworkShare(treePath)) {
         backupSetService.getNetworkSelectableFeatureService().clearNode(treePath);
         StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
         // Registering the path yields the volume name in the form the storage system uses, which
         // is then parsed back into a share path for removal.
         NetworkVolume volume = storageSystem.addNetworkVolume(treePath.getFullPath(File.separator));

         try {
            removeShare(NetworkPath.toNetworkSharePath(treePathFactory, volume.getName()));
         } catch (IOException ex) {
            throw new IOException(strRes.getString("could.not.save.network.model"), ex);
         }
      } else if (NetworkPath.isNetworkPath(treePath)) {
         backupSetService.getNetworkSelectableFeatureService().removeNode(treePath, OptionalLong.empty());
      } else {
         throw new IllegalArgumentException("Could not forget node");
      }
   }

   public void forgetItem(TreePath treePath) throws IOException {
      // Non-network paths fail with IllegalArgumentException before the selection is touched.
      Preconditions
            .checkArgument(NetworkPath.isNetworkPath(treePath));
      backupSetService.getNetworkSelectableFeatureService().removeItem(treePath);
   }

   public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
      try {
         // Exports the current model as a single metadata item named NetworkMetaInfo.MODEL_NAME;
         // on a serialization failure the error is logged and an empty list is returned.
         MetaDataItem metaDataItem =
               new MetaDataItem(treePathFactory.create(NetworkMetaInfo.MODEL_NAME),
                     networkModelIO.toBytes(getNetworkModel()));
         return Collections.singletonList(metaDataItem);
      } catch (IOException e) {
         String messageTxt = strRes.format("reading.meta.failed.0.1", NetworkMetaInfo.MODEL_NAME, e.getMessage());
         LOGGER.error(messageTxt, e);
      }
      return Collections.emptyList();
   }

   public void restoreMetaData(Map<TreePath, byte[]> metaData) {
      metaDataUtils
            .restoreMeta(metaData, treePathFactory.create(NetworkMetaInfo.MODEL_NAME));
   }

   /**
    * Finds the configured share that a path belongs to and returns its "serverId/shareId"
    * location, its flags and its stored credentials, including the password. Empty means the share
    * is not configured.
    */
   private Optional<NetworkRequestLocationModel> getNetworkVolume(String volume) throws InvalidNetworkPathException {
      String volumeName = volume.toLowerCase();
      if (!NetworkPath.isNetworkPath(volumeName)) {
         String msg =
               MessageFormat.format(strRes.getString("ui.network.volume.error"), volumeName);
         LOGGER.error(msg);
         throw new InvalidNetworkPathException(msg);
      }

      // The path is reduced to its share part and compared with the text "\\server\share" built
      // from the stored names; the input is lowercased, so only stored names in lowercase can
      // match.
      String networkPath = NetworkPath.toNetworkSharePath(treePathFactory, volumeName).getName();

      NetworkModel networkModel = getNetworkModel();
      for (NetworkServerModel server : networkModel.getServers()) {
         for (NetworkShareModel share : server.getShares()) {
            if (networkPath.equals("\\\\" + server.getName() + "\\" + share.getName())) {
               UUID shareId = share.getId();
               String location = MessageFormat.format("{0}/{1}", server.getId().toString(), shareId.toString());
               Optional<CredentialsModel> credentialTransferModel =
                     credentialsmanagerservice.getCredentialModel(shareId);
               return Optional.of(new NetworkRequestLocationModel(location, share.isFilesMarkedOfflineSkipped(),
                     share.isCredentialsEnabled(), credentialTransferModel, share.isUseLegacyTraversal()));
            }
         }
      }
      return Optional.empty();
   }

   /**
    * Removes a share given as a path; server and share names are lowercased before matching, and
    * when no server matches, nothing is saved.
    */
   private void removeShare(NetworkPath volume) throws IOException {
      NetworkModel diskModel = networkModelIO.load();
      Set<NetworkServerModel> servers = diskModel.getServers();
      Optional<NetworkServerModel> oldServer =
            servers.stream().filter(server -> server.getName().equals(volume.getServerName().toLowerCase())).findAny();
      if (oldServer.isPresent()) {
         Set<NetworkShareModel> shares = oldServer.get().getShares();
         Optional<NetworkShareModel> oldShare =
               shares.stream().filter(share -> share.getName().equals(volume.getShareName().toLowerCase())).findAny();
         // Runs even when the share name is not found: the server is then replaced by an equal
         // copy and only the credential removal is skipped.
         removeOldShare(servers, oldServer.get(), shares, oldShare);
         if (oldShare.isPresent()) {
            credentialsmanagerservice.removeCredentialModel(oldShare.get().getId());
         }
         servers.removeIf(server -> server.getShares().isEmpty());
         saveNetworkModel(servers);
      }
   }

   private void saveNetworkModel(Set<NetworkServerModel> servers) throws IOException {
      // Clears the in-memory model so the next read loads what was just saved.
      networkModel = null;
      networkModelIO.save(new NetworkModel(servers));
   }

   private void addNetworkCredentials(NetworkShareTransferModel model, UUID shareId)
         throws InvalidCredentialsException {
      Optional<CredentialsModel> credentials = model.getCredentials();
      if (credentials.isPresent()) {
         try {
            // Credentials are stored as NETWORK credentials keyed by the share id, replacing any
            // earlier entry; a missing password or an I/O error becomes
            // InvalidCredentialsException.
            credentialsmanagerservice.addOrReplaceCredentialsModel(
                  new CredentialTransferModel(shareId, CredentialsType.NETWORK, credentials.get()));
         } catch (NoCredentialPasswordException | IOException e) {
            String
                  message =
                  MessageFormat.format(strRes.getString("Could not save credentials for network path ''{0}''"),
                        model.getVolume());
            LOGGER.error(message);
            throw new InvalidCredentialsException(message);
         }
      }
   }

   /**
    * Takes the share out of the given set and replaces the server with a copy that has the same id
    * and name and the remaining shares. Example: removing a from {a, b} re-adds the server with
    * {b}; removing a server's only share drops the server.
    */
   private void removeOldShare(Set<NetworkServerModel> servers, NetworkServerModel oldServer,
                               Set<NetworkShareModel> shares, Optional<NetworkShareModel> oldShare) {
      oldShare.ifPresent(shares::remove);
      servers.remove(oldServer);
      if (!shares.isEmpty()) {
         servers.add(new NetworkServerModel(oldServer.getId(), oldServer.getName(), shares));
      }
   }

   private FilesModel addNetworkLeaves(TreePath targetPath, SelectionModel selectionModel, List<String> volumes) {

      List<Leaf> list = Lists.newArrayList();
      for (String volume : volumes) {
         // Each configured volume name becomes one LeafNetworkVolume entry in the listing.
         list.add(new LeafNetworkVolume(volume));
      }
      return new FilesModel(targetPath.toStringArray(), selectionModel, list);
   }

   private void removeOldShare(UUID shareId, Set<NetworkServerModel> servers, NetworkServerModel oldServer,
                               Set<NetworkShareModel> shares) {
      // The share is found by id among the old server's own shares and then removed from the set
      // passed in.
      Set<NetworkShareModel> oldShares = oldServer.getShares();
      Optional<NetworkShareModel> oldShare =
            oldShares.stream().filter(share -> share.getId().equals(shareId)).findAny();
      removeOldShare(servers, oldServer, shares, oldShare);
   }

   private void testNetworkConnection(NetworkShareTransferModel model, final UUID shareId)
         throws InvalidCredentialsException, NetworkFailureException {
      // Credentials are resolved only when the share has them enabled; the tester throws if the
      // share cannot be reached.
      Optional<CredentialsModel> credentialsModel =
            model.isCredentialsEnabled() ? getCredentials(model, shareId) : Optional.empty();
      String volumePath = model.getVolume();
      boolean useLegacyTraversal = model.isUseLegacyTraversal();
      networkTesterService.testNetworkShare(volumePath, credentialsModel, useLegacyTraversal);
   }

   /**
    * Returns the supplied credentials unchanged unless the password is blank. In that case the
    * stored password for this share id is reused with the supplied username. Example: editing a
    * share while keeping username "svc" and leaving the password empty reuses the saved password;
    * without one it throws InvalidCredentialsException.
    */
   private Optional<CredentialsModel> getCredentials(NetworkShareTransferModel networkModel, final UUID shareId)
         throws InvalidCredentialsException {
      Optional<CredentialsModel> credentialsModel = networkModel.getCredentials();
      if (credentialsModel.isPresent()) {
         CredentialsModel credentials = credentialsModel.get();
         if (Strings.isNullOrEmpty(credentials.getPassword())) {
            CredentialsManagerModel model =
                  credentialsmanagerservice.getCredentialsManagerModel();
            // Resolves the stored password in two steps: the entry whose id is the share id gives
            // a credentials id, which then picks the matching credentials entry.
            Optional<CredentialsModel> credential = model.getEntries().stream()
                  .filter(entry -> entry.getId().equals(shareId)).findAny()
                  .flatMap(entry -> model.getCredentials().stream()
                        .filter(credentialsEntry -> credentialsEntry.getCredentialsId()
                              .equals(entry.getCredentialsId()))
                        .map(CredentialEntryModel::getCredentials).findAny());
            if (!credential.isPresent()) {
               throw new InvalidCredentialsException("No previously stored credentials found");
            }
            return Optional.of(new CredentialsModel(credentials.getUsername(), credential.get().getPassword()));
         }
         return Optional.of(credentials);
      }
      return Optional.empty();
   }

   /**
    * Returns -1 when the path is invalid, the share is not configured, or it has no credentials;
    * otherwise it returns the code from connectToNetwork. networkService.login runs whenever the
    * share is configured, with or without credentials.
    */
   private int login(TreePath targetPath) {
      try {
         String networkPath = targetPath.getRoot().getName();
         Optional<NetworkRequestLocationModel> networkVolume = getNetworkVolume(networkPath);
         if (!networkVolume.isPresent()) {
            return -1;
         }
         Optional<CredentialsModel> credentialsModel = networkVolume.get().getCredentials();
         networkService.login();
         if (!credentialsModel.isPresent()) {
            return -1;
         }
         CredentialsModel credentials = credentialsModel.get();
         return networkService.connectToNetwork(networkPath, credentials.getUsername(), credentials.getPassword());
      } catch (InvalidNetworkPathException e) {
         LOGGER.error("ui.network.volume.error");
      }
      return -1;
   }

}
