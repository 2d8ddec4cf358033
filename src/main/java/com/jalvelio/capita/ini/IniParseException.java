package com.jalvelio.capita.ini;

/**
 * An exception that is thrown when the ini file has invalid syntax.
 */
public class IniParseException extends RuntimeException {
    public IniParseException(final String message) {
        super(message);
    }

    /**
     * The message is built with String.format, so a '%' in the arguments is safe but one in the
     * format must be escaped.
     */
    public IniParseException(final String format, final Object... args) {
        this(String.format(format, args));
    }
}
