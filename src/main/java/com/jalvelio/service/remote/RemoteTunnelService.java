/*
 * Reads and writes remote tunnel settings in a caller-supplied setting store, keeping the tunnel
 * password in the credentials manager and storing only its UUID in a setting.
 * setRemoteTunnelSettings first drops any legacy password, then adds, replaces or removes the
 * current password credential before saving the enabled flag and access type.
 * getRemoteTunnelSettings rebuilds the transfer model from the same settings and credential.
 * shouldDenyAll combines the access-disabled, discovery-disabled and enabled settings, letting
 * profiled values decide.
 */
package com.jalvelio.service.remote;

import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.remote.RemoteTunnelAccessType;
import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.RemoteTunnelAccessDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelAccessTypeSetting;
import com.jalvelio.shared.settings.RemoteTunnelDiscoveryDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelLegacyPasswordIdSetting;
import com.jalvelio.shared.settings.RemoteTunnelPasswordIdSetting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteTunnelService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoteTunnelService.class);

  private final RemoteTunnelFeature remoteTunnelFeature;
  private final CredentialsManagerService credentialsManagerService;
  private final RemoteTunnelEnabledSetting remoteTunnelEnabledSetting;
  private final RemoteTunnelAccessTypeSetting remoteTunnelAccessTypeSetting;
  /**
   * Holds the credential UUID as a string; an empty value means no password is stored.
   */
  private final RemoteTunnelPasswordIdSetting remoteTunnelPasswordIdSetting;
  /**
   * UUID of a password credential kept under an older setting; the next save deletes that
   * credential and resets this setting.
   */
  private final RemoteTunnelLegacyPasswordIdSetting remoteTunnelLegacyPasswordIdSetting;
  private final RemoteTunnelDiscoveryDisabledSetting remoteTunnelDiscoveryDisabledSetting;
  private final RemoteTunnelAccessDisabledSetting remoteTunnelAccessDisabledSetting;

  @Autowired
  public RemoteTunnelService(
      RemoteTunnelFeature remoteTunnelFeature,
      CredentialsManagerService credentialsManagerService,
      RemoteTunnelEnabledSetting remoteTunnelEnabledSetting,
      RemoteTunnelAccessTypeSetting remoteTunnelAccessTypeSetting,
      RemoteTunnelPasswordIdSetting remoteTunnelPasswordIdSetting,
      RemoteTunnelLegacyPasswordIdSetting remoteTunnelLegacyPasswordIdSetting,
      RemoteTunnelDiscoveryDisabledSetting remoteTunnelDiscoveryDisabledSetting,
      RemoteTunnelAccessDisabledSetting remoteTunnelAccessDisabledSetting) {
    this.remoteTunnelFeature = remoteTunnelFeature;
    this.credentialsManagerService = credentialsManagerService;
    this.remoteTunnelEnabledSetting = remoteTunnelEnabledSetting;
    this.remoteTunnelAccessTypeSetting = remoteTunnelAccessTypeSetting;
    this.remoteTunnelPasswordIdSetting = remoteTunnelPasswordIdSetting;
    this.remoteTunnelLegacyPasswordIdSetting = remoteTunnelLegacyPasswordIdSetting;
    this.remoteTunnelDiscoveryDisabledSetting = remoteTunnelDiscoveryDisabledSetting;
    this.remoteTunnelAccessDisabledSetting = remoteTunnelAccessDisabledSetting;
  }

  public void setRemoteTunnelSettings(
      RemoteTunnelTransferModel remoteTunnelTransferModel, SettingStore settingStore)
      throws IOException {
    try {
      // Remove legacy password
      removeLegacyPassword(settingStore);

      Optional<String> password = remoteTunnelTransferModel.getPassword();
      String passwordId = remoteTunnelPasswordIdSetting.getValue(settingStore);
      // No credential yet: a new random UUID is created only when a password is supplied; without
      // one nothing is stored and the id stays empty.
      if (Strings.isNullOrEmpty(passwordId)) {
        // Add
        if (password.isPresent()) {
          UUID credentialsId = UUID.randomUUID();
          credentialsManagerService.addOrReplaceCredentialsModel(
              new CredentialTransferModel(
                  credentialsId,
                  CredentialsType.USER_SETTINGS,
                  new CredentialsModel("", password.get())));
          // The id is written only after the credential is added, so if adding throws, no id
          // points at a missing credential.
          remoteTunnelPasswordIdSetting.setValue(settingStore, credentialsId.toString());
        }
      } else {
        // A malformed stored id makes UUID.fromString throw IllegalArgumentException, which is not
        // caught here.
        UUID credentialsId = UUID.fromString(passwordId);
        // With a password the credential is replaced under the same id. Without one, the
        // credential is kept only for the CUSTOM access type; any other type deletes it and
        // empties the id, so switching to a non-CUSTOM type with no password clears the stored
        // password.
        if (password.isPresent()) {
          // Edit
          credentialsManagerService.addOrReplaceCredentialsModel(
              new CredentialTransferModel(
                  credentialsId,
                  CredentialsType.USER_SETTINGS,
                  new CredentialsModel("", password.get())));
        } else if (remoteTunnelTransferModel.getAccessType() != RemoteTunnelAccessType.CUSTOM) {
          // Remove
          credentialsManagerService.removeCredentialModel(credentialsId);
          remoteTunnelPasswordIdSetting.setValue(settingStore, "");
        }
      }
      // These are saved after the password handling, so an exception from the credentials manager
      // leaves both settings unchanged.
      remoteTunnelEnabledSetting.setValue(
          settingStore, remoteTunnelTransferModel.isRemoteManagementEnabled());
      remoteTunnelAccessTypeSetting.setValue(
          settingStore, remoteTunnelTransferModel.getAccessType().name());

    } catch (NoSuchAlgorithmException | NoCredentialPasswordException e) {
      LOGGER.error(e.getMessage(), e);
      // Checked credential errors are logged and rewrapped so callers only deal with IOException.
      throw new IOException(e);
    }
  }

  /**
   * If the id is empty or no credential exists for it, the model gets an empty Optional password.
   */
  public RemoteTunnelTransferModel getRemoteTunnelSettings(SettingStore settingStore) {
    Optional<String> password =
        getPassword(settingStore, remoteTunnelPasswordIdSetting);
    // valueOf throws IllegalArgumentException when the stored text matches no constant; the setter
    // stores name(), which always matches.
    return new RemoteTunnelTransferModel(
        remoteTunnelEnabledSetting.getValue(settingStore),
        RemoteTunnelAccessType.valueOf(remoteTunnelAccessTypeSetting.getValue(settingStore)),
        password);
  }

  /**
   * Access disabled and profiled denies everything. Access disabled but not profiled is overridden
   * by a profiled discovery-enabled value or a profiled tunnel-enabled value; otherwise deny.
   * Example: access disabled unprofiled, discovery disabled false and profiled, gives false.
   */
  public boolean shouldDenyAll(SettingStore settingStore) {
    if (remoteTunnelAccessDisabledSetting.getValue(settingStore)) {
      if (remoteTunnelAccessDisabledSetting.isProfiled(settingStore)) {
        return true;
      }
      if (!remoteTunnelDiscoveryDisabledSetting.getValue(settingStore)
          && remoteTunnelDiscoveryDisabledSetting.isProfiled(settingStore)) {
        return false;
      }
      if (remoteTunnelEnabledSetting.getValue(settingStore)
          && remoteTunnelEnabledSetting.isProfiled(settingStore)) {
        return false;
      }
      return true;
    }
    // Access not disabled: deny only when the tunnel is off and discovery is disabled, e.g.
    // enabled false with discovery disabled true gives true.
    return !remoteTunnelEnabledSetting.getValue(settingStore)
        && remoteTunnelDiscoveryDisabledSetting.getValue(settingStore);
  }

  private void removeLegacyPassword(SettingStore settingStore)
      throws IOException, NoSuchAlgorithmException {
    String legacyPasswordId = remoteTunnelLegacyPasswordIdSetting.getValue(settingStore);
    if (Strings.isNullOrEmpty(legacyPasswordId)) {
      return;
    }
    credentialsManagerService.removeCredentialModel(UUID.fromString(legacyPasswordId));
    // The reset follows the removal, so if removal throws the legacy id remains for the next save.
    remoteTunnelLegacyPasswordIdSetting.reset(settingStore);
  }

  /**
   * Uses the same lookup as the current password, keyed by the legacy id setting instead.
   */
  public Optional<String> getLegacyPassword(SettingStore settingStore) {
    return getPassword(settingStore, remoteTunnelLegacyPasswordIdSetting);
  }

  /**
   * Empty id gives an empty result; otherwise the id is parsed as a UUID and the credential's
   * password is mapped out, empty when no credential exists for it.
   */
  private Optional<String> getPassword(SettingStore settingStore, StringSetting passwordIdSetting) {
    String passwordId = passwordIdSetting.getValue(settingStore);
    if (Strings.isNullOrEmpty(passwordId)) {
      return Optional.empty();
    }
    UUID credentialsId = UUID.fromString(passwordId);
    return credentialsManagerService
        .getCredentialModel(credentialsId)
        .map(CredentialsModel::getPassword);
  }

  /**
   * Delegates to the feature bean, which asks the licence service.
   */
  public boolean isLicensed() {
    return remoteTunnelFeature.isLicensed();
  }
}
