/*
 * Prints each received string as its own line on standard error.
 */
package com.jalvelio.ui.guipolicy;

import java.util.function.Consumer;

class StderrLogEventConsumer implements Consumer<String> {

    @Override
    public void accept(String s) {
        System.err.println(s);
    }
}
