/*
 * Reads and writes the Exchange offline retention setting through UiSettings and converts between
 * its three-valued mode and the two-valued VSS UI option. getValue pairs the converted option with
 * whether the key is profiled, and setValue writes the converted option back under the same key.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.shared.settings.ExchangeOfflineRetentionModeSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.vss.VssUiOfflineMode;

import org.springframework.stereotype.Component;

/**
 * Maps the Exchange offline retention setting to the shared VSS offline-mode UI value.
 */
@Component
class ExchangeUiOfflineRetentionModeSetting {

    private static final String KEY = ExchangeOfflineRetentionModeSetting.KEY;
    private static final Class<ExchangeOfflineRetentionModeSetting.Mode> ENUM = ExchangeOfflineRetentionModeSetting.Mode.class;

    /**
     * Reads the profiled flag and the enum under the same key. A stored DEFAULT comes back as
     * RETAIN, so the UI shows DEFAULT and RETAIN alike.
     */
    VssUiOfflineMode getValue(UiSettings settings) {
        boolean profiled = settings.isProfiled(KEY);
        return new VssUiOfflineMode(profiled, fromTxMode(settings.getEnum(KEY, ENUM)));
    }

    /**
     * Only the option is written and the profiled flag of the given mode is ignored, so choosing
     * RETAIN over a stored DEFAULT stores an explicit RETAIN.
     */
    void setValue(UiSettings settings, VssUiOfflineMode mode) {
        settings.setEnum(KEY, toTxMode(mode.getOption()));
    }

    /**
     * DEFAULT is shown as RETAIN; the UI only ever stores RETAIN or REMOVE.
     */
    private VssUiOfflineMode.Option fromTxMode(ExchangeOfflineRetentionModeSetting.Mode mode) {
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

    private ExchangeOfflineRetentionModeSetting.Mode toTxMode(VssUiOfflineMode.Option option) {
        switch (option) {
            case RETAIN:
                return ExchangeOfflineRetentionModeSetting.Mode.RETAIN;
            case REMOVE:
                return ExchangeOfflineRetentionModeSetting.Mode.REMOVE;
            default:
                throw new IllegalStateException("unknown option: " + option);
        }
    }
}
