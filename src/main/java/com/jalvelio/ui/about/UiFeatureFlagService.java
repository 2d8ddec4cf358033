/*
 * Exposes the shared developer-mode flags and attaches a key listener that toggles them when a
 * fixed code is typed into a panel.
 */
package com.jalvelio.ui.about;

import com.jalvelio.ui.UiHotKeys;
import com.jalvelio.ui.app.UiDeveloperMode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class UiFeatureFlagService {

    private final UiDeveloperMode featureFlags;

    @Autowired
    UiFeatureFlagService(UiDeveloperMode featureFlags) {
        this.featureFlags = featureFlags;
    }

    void attach(JPanel panel) {
        UiHotKeys.addHotKeyListener(panel, new ModeListener(featureFlags, panel));
    }

    UiDeveloperMode getFeatureFlags() {
        return featureFlags;
    }

    private static class ModeListener extends KeyAdapter {

        private String typed;

        private final UiDeveloperMode featureFlags;

        ModeListener(UiDeveloperMode featureFlags, JPanel panel) {
            this.featureFlags = featureFlags;
            typed = "";
        }

        @Override
        public void keyTyped(KeyEvent keyEvent) {
            // The buffer keeps only as many recent characters as the code has (five) and is
            // compared ignoring case, so the code matches at the end of any longer sequence. For
            // example, typing x and then the code trims the buffer back to the code and flips the
            // mode. The buffer resets after a match, so the same keystrokes cannot toggle twice.
            String code = "IDDQD";
            typed += keyEvent.getKeyChar();
            if (typed.length() > code.length()) {
                typed = typed.substring(typed.length() - code.length());
            }
            if (typed.equalsIgnoreCase(code)) {
                featureFlags.setDeveloperMode(!featureFlags.isDeveloperMode());
                typed = "";
            }
            super.keyTyped(keyEvent);
        }
    }
}
