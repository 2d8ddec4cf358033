package com.jalvelio.messages;

/**
 * Shows task messages to the user in the tray: gives each task run a messenger that turns the
 * task's messages into status text.
 */
public interface TrayMessenger {

    /**
     * @param taskDateInMillis start of the task run the messages belong to
     * @param statusText receives the localised text of each message with its status level
     */
    TaskMessenger createMessenger(long taskDateInMillis, TaskMessengerFactory.StatusText statusText);
}
