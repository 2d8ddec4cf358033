/*
 * Renames the current thread for the lifetime of a try-with-resources scope and restores its
 * former name on close.
 */
package com.jalvelio.common.thread;

public class NamedThreadScope implements AutoCloseable
{
    private final ThreadControl control = ThreadControl.INSTANCE;
    /**
     * Captured at construction, so close renames this same thread even when called from another
     * one.
     */
    private final Thread thread = this.control.currentThread();
    private final String previousName;

    public NamedThreadScope(final String name)
    {
        this.previousName = this.control.rename(this.thread, name);
    }

    public static Runnable name(final String name, final Runnable runnable)
    {
        return () -> {
            try (NamedThreadScope ignored = new NamedThreadScope(name)) {
                runnable.run();
            }
        };
    }

    @Override
    public void close()
    {
        this.control.rename(this.thread, this.previousName);
    }
}
