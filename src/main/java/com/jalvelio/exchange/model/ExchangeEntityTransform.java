/*
 * Per-entity rewrite hook for servers and databases; a database may be dropped by returning empty.
 */
package com.jalvelio.exchange.model;

import java.util.Optional;

public interface ExchangeEntityTransform {
  ExchangeServer apply(ExchangeServer exchangeServer);

  Optional<ExchangeMailboxDatabase> apply(ExchangeMailboxDatabase folder);
}
