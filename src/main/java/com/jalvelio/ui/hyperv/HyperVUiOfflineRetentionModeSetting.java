/*
 * Reads and writes the Hyper-V offline retention mode in the UI settings under a single key,
 * translating between the settings enum and the shared VSS offline-mode option.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.shared.settings.HyperVOfflineRetentionModeSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.vss.VssUiOfflineMode;

import org.springframework.stereotype.Component;

@Component
class HyperVUiOfflineRetentionModeSetting {

  private static final String KEY = "hyperv.offline.retention.mode";
  private static final Class<HyperVOfflineRetentionModeSetting.Mode> ENUM = HyperVOfflineRetentionModeSetting.Mode.class;

  /**
   * Pairs the option with whether the key is profiled, so the caller can tell a profile-controlled
   * setting apart from a local one.
   */
  VssUiOfflineMode getValue(UiSettings settings) {
    boolean profiled = settings.isProfiled(KEY);
    HyperVOfflineRetentionModeSetting.Mode txMode = settings.getEnum(KEY, ENUM);
    return new VssUiOfflineMode(profiled, fromTxMode(txMode));
  }

  /**
   * Writes only the option; the profiled flag of the given mode is not stored.
   */
  void setValue(UiSettings settings, VssUiOfflineMode mode) {
    settings.setEnum(KEY, toTxMode(mode.getOption()));
  }

  /**
   * DEFAULT reads as RETAIN, so after a round trip through setValue the stored value becomes an
   * explicit RETAIN rather than DEFAULT. A null mode makes the switch throw NullPointerException.
   */
  private VssUiOfflineMode.Option fromTxMode(HyperVOfflineRetentionModeSetting.Mode mode) {
    switch (mode) {
      case DEFAULT:
      case RETAIN:
        return VssUiOfflineMode.Option.RETAIN;
      case REMOVE:
        return VssUiOfflineMode.Option.REMOVE;
      default:
        throw new IllegalStateException("unknown mode: " + mode);
    }
  }

  private HyperVOfflineRetentionModeSetting.Mode toTxMode(VssUiOfflineMode.Option option) {
    switch (option) {
      case RETAIN:
        return HyperVOfflineRetentionModeSetting.Mode.RETAIN;
      case REMOVE:
        return HyperVOfflineRetentionModeSetting.Mode.REMOVE;
      default:
        throw new IllegalStateException("unknown option: " + option);
    }
  }
}
