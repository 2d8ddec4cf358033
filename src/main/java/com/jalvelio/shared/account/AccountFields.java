package com.jalvelio.shared.account;

/**
 * Length limits for account fields, counted in characters; the minimum and maximum are both
 * allowed values.
 */
public class AccountFields {
    public static final int MIN_USER_LENGTH = 3;
    public static final int MAX_USER_LENGTH = 250;
    public static final int MIN_PASS_LENGTH = 4;
    public static final int MAX_PASS_LENGTH = 255;

    /**
     * Bounds for the length of a key, from 8 to 55 characters inclusive.
     */
    public static final int MIN_KEY_LENGTH = 8;
    public static final int MAX_KEY_LENGTH = 55;

    /**
     * The number of characters that the server name must have at least.
     */
    public static final int SERVER_NAME_MIN_CHARS = 2;

    /**
     * The number of characters that the server name must have at maximum.
     */
    public static final int SERVER_NAME_MAX_CHARS = 200;

    /**
     * The number of characters that the group name must have at least
     */
    public static final int GROUP_NAME_MIN_CHARS = 2;

    /**
     * The number of characters that the group name must have at maximum
     */
    public static final int GROUP_NAME_MAX_CHARS = 200;

    /**
     * The number of characters that the create key name must have at minimum.
     */
    public static final int CREATE_KEY_MIN_CHARS = 2;

    /**
     * The number of characters that the create key name must have at maximum.
     */
    public static final int CREATE_KEY_MAX_CHARS = 200;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private AccountFields() {
    }
}
