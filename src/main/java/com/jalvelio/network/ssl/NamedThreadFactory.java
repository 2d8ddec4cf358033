/*
 * Builds thread factories that pass one fixed name to each thread from ThreadControl, so
 * AbstractSSLProvider can recognise its workers by name.
 */
package com.jalvelio.network.ssl;

import com.jalvelio.common.thread.ThreadControl;

import java.util.concurrent.ThreadFactory;

class NamedThreadFactory {

    private NamedThreadFactory() {}

    static ThreadFactory create(final String name) {
        return (runnable) -> {
            Thread thread = ThreadControl.INSTANCE.newDaemonThread(runnable, name);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        };
    }
}
