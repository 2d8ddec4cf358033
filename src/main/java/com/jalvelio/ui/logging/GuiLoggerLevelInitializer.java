/*
 * At startup sets the root log level to DEBUG when the UI debug setting is on. Otherwise it leaves
 * the current root level in place.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.ui.settings.UiDebugSetting;
import com.jalvelio.ui.settings.UiSettings;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class GuiLoggerLevelInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(GuiLoggerLevelInitializer.class);

    private final UiSettings settings;
    private final UiDebugSetting uiDebugSetting;

    @Autowired
    public GuiLoggerLevelInitializer(
            UiSettings settings,
            UiDebugSetting uiDebugSetting) {
        this.settings = settings;
        this.uiDebugSetting = uiDebugSetting;
    }

    /**
     * Runs once after Spring has injected the settings.
     */
    @PostConstruct
    public void initialize() {
        Configurator.setRootLevel(getLogLevel());
    }

    private Level getLogLevel() {
        try {
            if (uiDebugSetting.getValue(settings)) {
                return Level.DEBUG;
            }
        } catch (Exception e) {
            // A failing settings read is logged and does not stop startup; the level then falls
            // back as if the setting were false.
            LOGGER.error("Could not initialize log level.", e);
        }

        // Returning the existing root level means setRootLevel changes nothing in that case.
        return LogManager.getRootLogger().getLevel();
    }
}
