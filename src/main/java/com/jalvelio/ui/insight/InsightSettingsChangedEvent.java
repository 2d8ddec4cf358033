package com.jalvelio.ui.insight;

/*
 * Posted when the Insight settings have been updated. Listeners use it to recheck whether the Insight Scan Now
 * menu item should be shown, so the current Insight settings are requested only when the settings change.
 */
public class InsightSettingsChangedEvent {

}
