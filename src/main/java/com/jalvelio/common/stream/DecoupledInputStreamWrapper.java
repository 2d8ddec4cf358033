package com.jalvelio.common.stream;

import com.jalvelio.common.thread.ThreadControl;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class DecoupledInputStreamWrapper extends AbstractDecoupledIOWrapper implements InputStreamWrapper {

    public DecoupledInputStreamWrapper(DecoupledIOSettings settings) {
        super(new DecoupledIOCheckImpl(settings));
    }

    public DecoupledInputStreamWrapper(DecoupledIOCheck enabledCheck) {
        super(enabledCheck);
    }

    /**
     * Applies this input wrapper to the given input stream
     *
     * @param size  The data size in bytes
     * @param input The input stream to wrap
     * @return The wrapped stream
     */
    @Override
    public InputStream wrap(long size, InputStream input) {
        DecoupledIOCheck check = getEnabledCheck();
        if (!check.evaluate(size)) {
            // Below the threshold no thread is started; the stream is either buffered or passed
            // through unchanged.
            return check.useBuffer() ? new BufferedInputStream(input) : input;
        } else {
            // The progress callback is not passed on, so input decoupling reports no progress.
            return new DecoupledInputStream(input,
                    getInterruptCheck(),
                    getThreadName(),
                    ThreadControl.INSTANCE);
        }
    }
}
