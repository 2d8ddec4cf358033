/*
 * Singleton TaskLog that holds no messages. The count is zero, so any getMessage index is out of
 * range and throws, and log rejects every message.
 */
package com.jalvelio.service.tasks;

enum EmptyTaskLog implements TaskLog {
    INSTANCE;

    @Override
    public int getMessageCount() {
        return 0;
    }

    @Override
    public String getMessage(int idx) {
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void log(String message) {
        throw new UnsupportedOperationException();
    }
}
