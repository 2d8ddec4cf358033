/*
 * An enum setting under "sql.offline.retention.mode" whose values are the nested Mode constants;
 * Mode.class goes to the base class alongside the default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlOfflineRetentionModeSetting extends EnumSetting<SqlOfflineRetentionModeSetting.Mode> {

    public static final String KEY = "sql.offline.retention.mode";

    /**
     * DEFAULT is itself a constant of Mode, separate from RETAIN and REMOVE, and it is the value
     * used when nothing is stored.
     */
    public enum Mode {
        DEFAULT,
        RETAIN,
        REMOVE
    }

    @Autowired
    public SqlOfflineRetentionModeSetting() {
        super(KEY, Mode.DEFAULT, SqlOfflineRetentionModeSetting.Mode.class);
    }

}
