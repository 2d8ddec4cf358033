/*
 * Adapts a Runner, whose run may throw checked exceptions, into a plain Runnable. wrap builds the
 * adapter, and run converts any Exception through ExceptionUtils.pack.
 */
package com.jalvelio.common.functional;

import com.talrotro.shared.util.ExceptionUtils;

public class CheckedRunnable implements Runnable {

    private final Runner wrapped;


    /**
     * The constructor is private, so wrap is the only way to create an instance.
     */
    private CheckedRunnable( Runner wrapped ) {
        this.wrapped = wrapped;
    }


    @Override
    public void run() {
        try {
            wrapped.run();
        } catch ( Exception ex ) {
            // Only Exception is caught, so Errors pass through unchanged; whatever pack returns
            // must be unchecked, since run declares no exceptions.
            throw ExceptionUtils.pack( ex );
        }
    }


    public static CheckedRunnable wrap( Runner wrapped ) {
        return new CheckedRunnable( wrapped );
    }

    @FunctionalInterface
    public interface Runner {

        void run() throws Exception;
    }
}
