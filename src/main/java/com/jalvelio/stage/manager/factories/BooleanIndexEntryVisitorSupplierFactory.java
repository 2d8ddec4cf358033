/*
 * Builds a supplier of one combined entry filter for a single mount of a restore, joining a
 * selection-model filter, an erasure filter and a malware filter with and(). The mount lookup and
 * the checker creation both run once, inside createFilterSupplier, so an unknown mount fails at
 * that call and not when the supplier is first used. Each call to the returned supplier chains the
 * same three visitor instances, so any state they hold is shared by every filter supplied.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.deletions.DeletionItemCheckerFactory;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.malware.MalwareItemChecker;
import com.jalvelio.malware.MalwareItemCheckerFactory;
import com.jalvelio.restore.SelectionModelIndexEntryFilter;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.stage.manager.ErasureItemFilterEntryVisitor;
import com.jalvelio.stage.manager.MalwareItemFilterEntryVisitor;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class BooleanIndexEntryVisitorSupplierFactory{

    public Supplier<BooleanIndexEntryVisitor> createFilterSupplier(UUID mountId,
                                                                   SelectionModel selectionModel,
                                                                   BackupInfo restoreInfo,
                                                                   BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> deletionItemHandler,
                                                                   BiFunction<MalwareItemChecker, IndexItemCommonEntry, Boolean> malwareItemHandler) {

        BooleanIndexEntryVisitor filter =
                new SelectionModelIndexEntryFilter(selectionModel);

        // Compares each mount's index id with mountId. If several mounts match, the first in
        // stream order wins. If none matches, an IllegalStateException naming the id is thrown.
        MountEntry mountEntry = restoreInfo.getMounts().stream()
        .filter(m -> Objects.equals(m.getIndexId(), mountId)).findFirst()
        .orElseThrow(() -> new IllegalStateException("missing mount for id " + mountId));

        // Both the deletion checker and the malware checker come from the same matched mount
        // entry. The handler BiFunctions receive the checker and the entry, and they decide the
        // Boolean for each entry.
        ErasureItemFilterEntryVisitor erasureItemFilterEntryVisitor = new ErasureItemFilterEntryVisitor(
                deletionItemHandler,
                new DeletionItemCheckerFactory(mountEntry).create());

        MalwareItemFilterEntryVisitor malwareItemFilterEntryVisitor = new MalwareItemFilterEntryVisitor(
                malwareItemHandler,
                new MalwareItemCheckerFactory(mountEntry).create());

        // Chains in a fixed order: selection first, then erasure, then malware.
        return () -> filter
                .and(erasureItemFilterEntryVisitor)
                .and(malwareItemFilterEntryVisitor);
    }

}
