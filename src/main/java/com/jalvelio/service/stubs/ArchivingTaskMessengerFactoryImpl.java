/*
 * Creates ArchivingTaskMessengers whose delegates are built by TaskMessengerFactory.generate from
 * the shared tray messenger and factory list together with the per-task arguments. After building
 * the messenger, create announces the start before handing it back, so callers receive a messenger
 * whose start message has already gone to every delegate.
 */
package com.jalvelio.service.stubs;

import static com.jalvelio.messages.TaskMessengerFactory.generate;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.messages.TrayMessenger;

import java.util.List;

public class ArchivingTaskMessengerFactoryImpl implements ArchivingTaskMessengerFactory {

  private final StringResource strRes;
  private final TrayMessenger trayMessenger;
  private final List<TaskMessengerFactory> messengerFactories;

  public ArchivingTaskMessengerFactoryImpl(StringResource strRes, TrayMessenger trayMessenger,
                                           List<TaskMessengerFactory> messengerFactories) {
    this.strRes = strRes;
    this.trayMessenger = trayMessenger;
    this.messengerFactories = messengerFactories;
  }

  @Override
  public ArchivingTaskMessenger create(TaskInvocationType invocationType, long taskDateInMillis,
                                       TaskMessengerFactory.StatusText statusMsg, IssueHandler issueHandler,
                                       SettingsKeyCache settingsKeyCache, ArchivingTaskMessenger.AnalysisMessenger analysisMessenger) {
    // The constructor is package-private, so code outside this package gets instances through this
    // factory.
    ArchivingTaskMessenger archivingTaskMessenger = new ArchivingTaskMessenger(
        strRes, analysisMessenger, generate(trayMessenger, messengerFactories, taskDateInMillis, statusMsg, issueHandler, settingsKeyCache)
    );
    // Calling started again on the returned messenger would send a second start message.
    archivingTaskMessenger.started(invocationType);
    return archivingTaskMessenger;
  }
}
