/*
 * Builds the messenger used by one scan analysis task by combining the shared tray messenger, the
 * list of task messenger factories and the string resources held here with the per-task date,
 * status text, issue collector, settings cache and analysis messenger passed to create. The status
 * text reaches TaskMessengerFactory.generate only as the method reference statusText::set, so
 * status updates flow into the caller's StatusText without generate seeing the object itself. Each
 * call to create returns a new ScanAnalysisTaskMessenger.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

public class AnalysisTaskMessengerFactoryImpl
        implements AnalysisTaskMessengerFactory {

    private final TrayMessenger trayMessenger;
    private final List<TaskMessengerFactory> messengerFactories;
    private final StringResource strRes;

    public AnalysisTaskMessengerFactoryImpl(
            TrayMessenger trayMessenger,
            List<TaskMessengerFactory> messengerFactories,
            StringResource strRes) {

        this.trayMessenger = trayMessenger;
        this.messengerFactories = messengerFactories;
        this.strRes = strRes;
    }

    @Override
    public ScanAnalysisTaskMessenger create(
            long taskDateInMillis,
            StatusText statusText,
            IssueCollector issueCollector,
            SettingsKeyCache settingsKeyCache,
            ScanAnalysisTaskMessenger.AnalysisMessenger analysisMessenger) {

        // The generated task messenger and the caller's analysis messenger are wrapped together,
        // so a new instance is built on every call and nothing is cached between tasks.
        ScanAnalysisTaskMessenger messenger = new ScanAnalysisTaskMessenger(
                strRes,
                TaskMessengerFactory.generate(
                        trayMessenger,
                        messengerFactories,
                        taskDateInMillis,
                        statusText::set,
                        issueCollector,
                        settingsKeyCache),
                analysisMessenger
        );

        return messenger;
    }

}
