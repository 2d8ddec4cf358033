package com.jalvelio.service.files;

import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;

/**
 * Implementing classes have the ability to provide information about connected network volumes.
 */
public interface NetworkVolumeManager {

  /**
   * @param settingStore the setting store.
   * @return a list of the network volumes.
   */
  List<String> getNetworkVolumes(SettingStore settingStore);

  /**
   * Returns a manager that always reports no network volumes, whatever the setting store.
   */
  static NetworkVolumeManager empty() {
    return (settingStore) -> Collections.emptyList();
  }
}
