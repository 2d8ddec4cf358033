package com.jalvelio.messages;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The tray messenger of the service: a task's messages become its status text, which the tray
 * reads from the task status; errors show as error status, everything else as info.
 */
@Component
public class StatusTextTrayMessenger implements TrayMessenger {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusTextTrayMessenger.class);

    private final StringResource strRes;

    @Autowired
    public StatusTextTrayMessenger(StringResource strRes) {
        this.strRes = strRes;
    }

    @Override
    public TaskMessenger createMessenger(long taskDateInMillis, TaskMessengerFactory.StatusText statusText) {
        return new TaskMessenger() {
            @Override
            public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
                // The cast passes the array as the varargs list itself, not as one single
                // argument.
                String text = strRes.format(key, (Object[]) arguments);
                LOGGER.debug("task {}: {} {} {}", taskDateInMillis, level, eventId, text);
                // WARNING is shown as INFO. Only ERROR raises the tray status level.
                statusText.set(level == TaskLevelId.ERROR ? StatusLevel.ERROR : StatusLevel.INFO, text);
            }
        };
    }
}
