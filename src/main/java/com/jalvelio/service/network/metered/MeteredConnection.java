/*
 * Contract for metered-network checks: whether detection is supported, whether the current link is
 * metered, and a permission read from a SettingStore.
 */
package com.jalvelio.service.network.metered;

import com.jalvelio.settings.SettingStore;
import com.talrotro.network.uwp.HostInfoException;

public interface MeteredConnection {
    boolean isSupported();

    boolean isMeteredConnectionDetected() throws HostInfoException;

    boolean isMeteredAllowed(SettingStore settingStore);
}
