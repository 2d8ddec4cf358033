package com.jalvelio.exchange.model;

/**
 * Callback that receives a server path or a database path through accept.
 */
public interface ExchangePathVisitor {
    void visit(ExchangeServerPath path);

    void visit(ExchangeMailboxDatabasePath path);
}
