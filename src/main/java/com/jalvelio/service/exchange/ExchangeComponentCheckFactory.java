/*
 * Builds the database checks for Exchange VSS components. If the given selection has no inclusion
 * roots, create returns an empty map without looking at the tree. Otherwise it narrows the VSS
 * tree to the selected entities and delegates to a mailbox database check factory built from the
 * same collaborators.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.collect.Maps;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.util.Map;

public class ExchangeComponentCheckFactory {

    private final ExchangeDatabaseCheckerService databaseCheckerService;
    private final VssPathResolver vssPathResolver;
    private final IssueHandler issueHandler;
    private final StringResource strRes;

    /**
     * Package-private; the backup service creates one for each check map it builds, passing the
     * issue handler for that run.
     */
    ExchangeComponentCheckFactory(ExchangeDatabaseCheckerService databaseCheckerService, VssPathResolver vssPathResolver, StringResource strRes, IssueHandler issueHandler) {
        this.databaseCheckerService = databaseCheckerService;
        this.vssPathResolver = vssPathResolver;
        this.strRes = strRes;
        this.issueHandler = issueHandler;
    }

    public Map<VssWriterComponentId, VssComponentCheck> create(BasicSelectionModel exchangeVssSelectionModel, VssTreeModel vssTreeModel) {
        if (!exchangeVssSelectionModel.hasInclusionRoots()) {
            // Returns a new mutable map rather than a shared empty one.
            return Maps.newHashMap();
        }
        // Only check entities that are part of the exchange selection
        VssTreeModel vssTreeModelForExchange = vssTreeModel.filterOnBackupSelection(exchangeVssSelectionModel);
        // Created for each call, using the same checker, path resolver, strings and issue handler
        // as this factory.
        ExchangeMailboxDatabaseCheckFactory exchangeMailboxDatabaseCheckFactory =
                new ExchangeMailboxDatabaseCheckFactory(databaseCheckerService, vssPathResolver, strRes, issueHandler);
        return exchangeMailboxDatabaseCheckFactory.create(vssTreeModelForExchange);
    }

}
