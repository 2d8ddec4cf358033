/*
 * Reads and writes the SQL offline retention mode in UiSettings under a single key. It translates
 * between the shared three-value Mode enum and the UI's two-option VssUiOfflineMode, and also
 * reports whether the key is profiled.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.shared.settings.SqlOfflineRetentionModeSetting;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.vss.VssUiOfflineMode;

import org.springframework.stereotype.Component;

@Component
class SqlUiOfflineRetentionModeSetting
{
    private static final String KEY = "sql.offline.retention.mode";
    private static final Class<SqlOfflineRetentionModeSetting.Mode> ENUM = SqlOfflineRetentionModeSetting.Mode.class;

    VssUiOfflineMode getValue(UiSettings settings)
    {
        boolean profiled = settings.isProfiled(KEY);
        return new VssUiOfflineMode(profiled, fromTxMode(settings.getEnum(KEY, ENUM)));
    }

    void setValue(UiSettings settings, VssUiOfflineMode mode)
    {
        settings.setEnum(KEY, toTxMode(mode.getOption()));
    }

    private VssUiOfflineMode.Option fromTxMode(SqlOfflineRetentionModeSetting.Mode mode)
    {
        // DEFAULT and RETAIN both read as RETAIN, and toTxMode never yields DEFAULT, so reading a
        // DEFAULT value and writing it back stores RETAIN.
        switch (mode)
        {
            case DEFAULT:
            case RETAIN:
                return VssUiOfflineMode.Option.RETAIN;

            case REMOVE:
                return VssUiOfflineMode.Option.REMOVE;
        }
        // Reached only by an enum constant without a case above; a null mode fails earlier in the
        // switch with a NullPointerException.
        throw new IllegalStateException("unknown mode: " + mode);
    }

    private SqlOfflineRetentionModeSetting.Mode toTxMode(VssUiOfflineMode.Option option)
    {
        switch (option)
        {
            case RETAIN:
                return SqlOfflineRetentionModeSetting.Mode.RETAIN;

            case REMOVE:
                return SqlOfflineRetentionModeSetting.Mode.REMOVE;
        }
        throw new IllegalStateException("unknown option: " + option);
    }
}
