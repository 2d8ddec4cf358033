package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Defines the reason and method by which a password is required to use the client:
 * <ul>
 * <li>{@link #PASSWORD_NOT_REQUIRED}</li>
 * <li>{@link #PASSWORD_REQUIRED_AT_RESTORE}</li>
 * <li>{@link #PASSWORD_REQUIRED_AT_STARTUP}</li>
 * </ul>
 */
@Component
public class PasswordSetting extends IntegerSetting {

    /**
     * Key name does not match the class name; keep it as is so existing stored values still
     * resolve.
     */
    public static final String KEY = "security.last_level";
    public static final int PASSWORD_NOT_REQUIRED = 0;
    public static final int PASSWORD_REQUIRED_AT_RESTORE = 1;
    /**
     * Levels are plain ints 0 to 2; the shown code does not reject other stored values.
     */
    public static final int PASSWORD_REQUIRED_AT_STARTUP = 2;
    /**
     * Without a stored value no password is required.
     */
    public static final int DEFAULT = PASSWORD_NOT_REQUIRED;

    public PasswordSetting() {
        super(KEY, DEFAULT);
    }

}
