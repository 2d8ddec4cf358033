package com.jalvelio.messages;

import com.google.common.collect.ImmutableList;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.issue.IssueHandler;

import java.util.List;
import java.util.Optional;

/**
 * Makes the messenger of one kind (event log, e-mail ...) for a task run, where that kind is
 * configured.
 */
public interface TaskMessengerFactory {

    /**
     * Receives the status text of the task as its messengers produce it.
     */
    @FunctionalInterface
    interface StatusText {
        void set(StatusLevel level, String text);
    }

    /**
     * @return the messenger for this run, empty when this kind of messenger is not wanted
     */
    Optional<TaskMessenger> create(long taskDateInMillis, StatusText statusText, IssueHandler issueHandler,
                                   SettingsKeyCache settingsKeyCache);

    /**
     * The messengers of one task run: the tray messenger first, then those the factories make, in
     * the factories' order.
     */
    static List<TaskMessenger> generate(TrayMessenger trayMessenger,
                                        List<TaskMessengerFactory> messengerFactories,
                                        long taskDateInMillis,
                                        StatusText statusText,
                                        IssueHandler issueHandler,
                                        SettingsKeyCache settingsKeyCache) {
        // The built list cannot be changed, and adding a null messenger throws.
        ImmutableList.Builder<TaskMessenger> messengers = ImmutableList.builder();
        // The tray messenger is always added first, so the list is never empty even when no
        // factory makes a messenger.
        messengers.add(trayMessenger.createMessenger(taskDateInMillis, statusText));
        for (TaskMessengerFactory factory : messengerFactories) {
            // An empty Optional leaves that kind of messenger out. The factories' own order is
            // kept.
            factory.create(taskDateInMillis, statusText, issueHandler, settingsKeyCache)
                    .ifPresent(messengers::add);
        }
        return messengers.build();
    }
}
