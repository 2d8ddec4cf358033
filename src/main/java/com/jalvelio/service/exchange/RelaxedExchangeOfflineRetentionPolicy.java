/*
 * Decides whether an offline mailbox database is dropped: it is removed unless the user's own
 * selection has an inclusion rule on that database's selection node.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.vss.ExchangeOfflineRetentionPolicy;
import com.jalvelio.selection.basic.BasicSelectionModel;

class RelaxedExchangeOfflineRetentionPolicy implements ExchangeOfflineRetentionPolicy {

  private final BasicSelectionModel selectionModel;

  RelaxedExchangeOfflineRetentionPolicy(BasicSelectionModel selectionModel) {
    this.selectionModel = selectionModel;
  }

  @Override
  public boolean remove(ExchangeMailboxDatabasePath databasePath) {
    // Returns true, meaning remove, for every database that lacks an explicit user inclusion.
    return !isExplicitlyIncluded(databasePath);
  }

  private boolean isExplicitlyIncluded(ExchangeMailboxDatabasePath databasePath) {
    return selectionModel
        .getUserSelection()
        .getNodeRuleSpecification(databasePath.toSelectionPath())
        .hasInclusion();
  }

}
