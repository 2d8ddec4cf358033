/*
 * Runs a task under a temporarily changed thread name, such as a per-connection suffix.
 */
package com.jalvelio.network;

import com.jalvelio.common.thread.ThreadControl;

import java.util.function.Function;

class ThreadNameCustomiser implements Runnable {

    private final Runnable delegate;
    private final Function<String, String> modifier;

    ThreadNameCustomiser(Runnable delegate, Function<String, String> modifier) {
        this.delegate = delegate;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        ThreadControl control = ThreadControl.INSTANCE;
        Thread thread = control.currentThread();
        String oldName = control.rename(thread, modifier);
        try {
            delegate.run();
        } finally {
            // Restored in finally, so a pooled thread gets its old name back even when the task
            // throws.
            control.rename(thread, oldName);
        }
    }
}
