/*
 * Holds a pending root log level and applies it to Log4j only on commit, and only if a level was
 * set since the last commit.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class LoggingUIModel {

    private final UiSettings settings;
    private Level logLevel = Level.INFO;
    private AtomicBoolean dirty = new AtomicBoolean(false);

    public LoggingUIModel(UiSettingsTransaction settings) {
        this.settings = settings;
    }

    public void setLoggerLevel(Level loggerLevel) {
        dirty.set(true);
        this.logLevel = loggerLevel;
    }

    public UiSettings getSettings() {
        return settings;
    }

    public void commit() {
        // getAndSet clears the flag as it reads it, so each setLoggerLevel call leads to at most
        // one root-level change; the INFO default is never applied unless set explicitly.
        if (dirty.getAndSet(false)) {
            Configurator.setRootLevel(logLevel);
        }
    }
}
