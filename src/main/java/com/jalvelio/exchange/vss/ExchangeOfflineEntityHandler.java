/*
 * Callback contract for offline events: the whole writer missing with its selected databases, or
 * one database missing from the online servers. fromList fans both events out to several handlers,
 * and onOfflineWriter adapts a consumer that only cares about writer events.
 */
package com.jalvelio.exchange.vss;

import java.util.function.Consumer;

interface ExchangeOfflineEntityHandler {

    void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths);

    void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath);

    /**
     * Each event is passed to the handlers in iteration order. The same Iterable goes to every
     * handler, so it has to be iterable more than once; the Set the calculator passes is.
     */
    static ExchangeOfflineEntityHandler fromList(Iterable<ExchangeOfflineEntityHandler> handlers) {
        return new ExchangeOfflineEntityHandler() {

            @Override
            public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths) {
                for (ExchangeOfflineEntityHandler handler :
                        handlers) {
                    handler.offlineWriter(databaseFullPaths);
                }
            }

            @Override
            public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath) {
                for (ExchangeOfflineEntityHandler handler :
                        handlers) {
                    handler.offlineMailboxDatabase(databaseFullPath);
                }
            }
        };
    }

    /**
     * Database events are silently ignored by this adapter.
     */
    static ExchangeOfflineEntityHandler onOfflineWriter(Consumer<Iterable<ExchangeMailboxDatabaseFullPath>> handler) {
        return new ExchangeOfflineEntityHandler() {
            @Override
            public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> databaseFullPaths) {
                handler.accept(databaseFullPaths);
            }

            @Override
            public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath databaseFullPath) {
            }
        };
    }
}
