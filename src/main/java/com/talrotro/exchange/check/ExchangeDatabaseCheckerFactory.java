/*
 * Creates checkers that share one CheckSGFiles, each using VirtualBuffer's int-size constructor to
 * allocate buffers.
 */
package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

public class ExchangeDatabaseCheckerFactory {
    private final CheckSGFiles api  = new CheckSGFiles();

    public ExchangeDatabaseChecker create() {
        return new ExchangeDatabaseChecker(api, VirtualBuffer::new);
    }
}
