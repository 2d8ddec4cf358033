/*
 * Declares how a StoragePlatform is obtained from a SettingStore, alone, with an account XML
 * string or with an Optional of one, and exposes the account server URL.
 */
package com.jalvelio.service.cloud;

import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.settings.SettingStore;

import java.util.Optional;

public interface StoragePlatformProvider {

  String getAccountServerUrl();

  StoragePlatform get( SettingStore settingStore );

  StoragePlatform get( SettingStore settingStore, String accountXml );

  StoragePlatform get( SettingStore settingStore, Optional<String> accountXmlOptional );
}
