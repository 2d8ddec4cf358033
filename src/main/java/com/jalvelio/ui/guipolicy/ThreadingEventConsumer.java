/*
 * Hands events from any caller to a child consumer on its own daemon thread. accept offers each
 * event to a bounded queue of 256 without blocking. The thread started in the constructor takes
 * events in order and passes them to the child. A full queue drops the event and reports it on
 * standard error. Instances come from the Builder, whose setters may each be called only once.
 */
package com.jalvelio.ui.guipolicy;

import com.jalvelio.common.thread.ThreadControl;
import com.google.common.base.Preconditions;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

class ThreadingEventConsumer<R> implements Consumer<R> {
    private final Consumer<R> child;
    private final BlockingQueue<R> queue;

    private ThreadingEventConsumer(Consumer<R> child, String threadName) {
        Preconditions.checkNotNull(child);
        this.child = child;
        queue = new ArrayBlockingQueue<>(256);
        // The thread starts last, after child and queue are assigned, because its loop reads both.
        createConsumerThread(threadName);
    }

    private void createConsumerThread(String threadName) {
        Runnable r = () -> {
            try {
                while (true) {
                    // take blocks while the queue is empty; the loop ends only when the thread is
                    // interrupted.
                    child.accept(queue.take());
                }
            } catch (InterruptedException ex) { 
               System.err.println("Interrupted taking event from queue"); 
            }
        };
        
        Thread t = ThreadControl.INSTANCE.newDaemonThread(r, threadName);
        t.start();
    }

    @Override
    public void accept(R event) {
        // offer returns false at once when all 256 slots are full, so producers never wait.
        if (!queue.offer(event)) {
            System.err.println("Event queue overflow, discarding event: " + event);
        }
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    static class Builder<X> {
        private Consumer<X> child;
        private String threadName;
        Builder<X> setChild(Consumer<X> child) {
            // A second call throws IllegalStateException. A child never set reaches the
            // constructor as null and fails its null check in build.
            Preconditions.checkState(this.child == null);
            this.child = child;
            return this;
        }

        Builder<X> setThreadName(String threadName) {
            Preconditions.checkState(this.threadName == null);
            this.threadName = threadName;
            return this;
        }

        ThreadingEventConsumer<X> build() {
            return new ThreadingEventConsumer<>(child, threadName);
        }
    }
}
