/*
 * Assembles the account description sent to clients. It combines the attached account's info with
 * the storage, mirror and slave server addresses read from the account's setting store. Each
 * licence id is paired with the internal name of the feature that has the same id. The info fields
 * must all be present, or AccountNotConnectedException is thrown.
 */
package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.cloud.AccountNotConnectedException;
import com.jalvelio.cloud.SlaveAccountUrlProvider;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.common.feature.FeatureRegistry;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountInfoProvider {

  private final AccountSettingsManager accountSettingsManager;
  private final FeatureRegistry featureRegistry;
  private final SlaveAccountUrlProvider slaveAccountUrlProvider;

  @Autowired
  public AccountInfoProvider(
      AccountSettingsManager accountSettingsManager,
      FeatureRegistry featureRegistry,
      SlaveAccountUrlProvider slaveAccountUrlProvider) {

    this.accountSettingsManager = accountSettingsManager;
    this.featureRegistry = featureRegistry;
    this.slaveAccountUrlProvider = slaveAccountUrlProvider;
  }

  /**
   * The setting reads, the slave list and the feature map are all computed before any info field
   * is checked. A failure in those surfaces first, ahead of the not-connected exception.
   */
  public AccountDto getAccountSettings() {
    AccountInfo info = this.accountSettingsManager.getAccountInfo();

    Optional<UUID> id = info.getAccountId();
    Optional<String> group = info.getAccountGroup();
    Optional<String> name = info.getAccountName();
    Optional<Boolean> status = info.getAccountStatus();
    Optional<String> accountServer = info.getAccountServer();

    SettingStore settingStore = accountSettingsManager.getSettingStore();
    String storageServer = StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(settingStore);
    String mirrorServer = StoragePlatform.MIRROR_SERVER_ADDRESS.getValue(settingStore);
    List<String> slaveServers = this.slaveAccountUrlProvider.get(settingStore);

    // Collectors.toMap throws IllegalStateException if two registered features share an id.
    Map<Integer, String> featureMap = featureRegistry.allIdentifiableFeatures().stream()
        .collect(Collectors.toMap(IdentifiableFeature::getId,
            IdentifiableFeature::getInternalName));
    List<AccountDto.Licence> licences = info.getAccountLicences().stream()
        .map(licenceId -> toLicence(featureMap, licenceId))
        .collect(Collectors.toList());

    // Id, group, name, status and account server are required. Their orElseThrow calls run in
    // argument order, so the first missing one raises the exception.
    return new AccountDto(
        id.orElseThrow(AccountNotConnectedException::new).toString(),
        group.orElseThrow(AccountNotConnectedException::new),
        name.orElseThrow(AccountNotConnectedException::new),
        status.orElseThrow(AccountNotConnectedException::new),
        accountServer.orElseThrow(AccountNotConnectedException::new),
        Strings.isNullOrEmpty(storageServer) ? Optional.empty() : Optional.of(storageServer),
        Strings.isNullOrEmpty(mirrorServer) ? Optional.empty() : Optional.of(mirrorServer),
        slaveServers,
        licences
    );
  }

  /**
   * A licence id with no matching feature still appears, named "UNKNOWN". For example, id 7 with
   * no feature 7 gives (7, "UNKNOWN").
   */
  private AccountDto.Licence toLicence(Map<Integer, String> featureMap, Integer licenceId) {
    return new AccountDto.Licence(
        licenceId,
        Optional.ofNullable(featureMap.get(licenceId)).orElse("UNKNOWN")
    );
  }
}
