package com.jalvelio.service.stubs;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessengerFactory;

/**
 * Builds an ArchivingTaskMessenger for one task run from its invocation type, task time, status
 * text, issue handler, settings cache and analysis messenger.
 */
public interface ArchivingTaskMessengerFactory {
  ArchivingTaskMessenger create(TaskInvocationType invocationType, long taskDateInMillis, TaskMessengerFactory.StatusText statusMsg,
                                IssueHandler issueHandler, SettingsKeyCache settingsKeyCache, ArchivingTaskMessenger.AnalysisMessenger analysisMessenger);
}
