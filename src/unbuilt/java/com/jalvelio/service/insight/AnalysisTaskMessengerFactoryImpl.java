/*
 * Creates a ScanAnalysisTaskMessenger for each analysis run, wrapping the messengers that
 * TaskMessengerFactory.generate builds from the tray messenger and the configured factories. It
 * sits in the same package because the constructor of ScanAnalysisTaskMessenger is
 * package-private.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

public class AnalysisTaskMessengerFactoryImpl implements AnalysisTaskMessengerFactory {
    private final TrayMessenger trayMessenger;
    private final List<TaskMessengerFactory> messengerFactories;
    private final StringResource strRes;

    public AnalysisTaskMessengerFactoryImpl(final TrayMessenger trayMessenger, final List<TaskMessengerFactory> messengerFactories,
            final StringResource strRes) {
        this.trayMessenger = trayMessenger;
        this.messengerFactories = messengerFactories;
        this.strRes = strRes;
    }

    @Override
    public ScanAnalysisTaskMessenger create(long taskDateInMillis, StatusText statusText, IssueCollector issueCollector,
            SettingsKeyCache settingsKeyCache, ScanAnalysisTaskMessenger.AnalysisMessenger analysisMessenger) {
        // statusText::set is passed as a callback so the generated messengers can update the
        // status text; the start time, issue collector and settings cache go to generate as given.
        return new ScanAnalysisTaskMessenger(strRes,
                TaskMessengerFactory.generate(trayMessenger, messengerFactories, taskDateInMillis,
                        statusText::set, issueCollector, settingsKeyCache), analysisMessenger);
    }
}
