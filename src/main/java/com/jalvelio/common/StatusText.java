/*
 * Mutable status message with a severity; it starts at INFO with null text, and clear returns it
 * to that state.
 */
package com.jalvelio.common;

public class StatusText {
    private StatusLevel level = StatusLevel.INFO;
    private String text = null;

    public StatusLevel getLevel() {
        return level;
    }

    public String get() {
        return text;
    }

    public void set(StatusLevel level, String text) {
        this.text = text;
        this.level = level;
    }

    public void clear() {
        this.level = StatusLevel.INFO;
        this.text = null;
    }
}
