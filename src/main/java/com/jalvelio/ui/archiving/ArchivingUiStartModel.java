/*
 * Read-only view of the archiving settings for the start dialog. It keeps the transfer model only
 * when archiving is enabled, and its getters reject the disabled or empty state. Folder lists are
 * filtered by their enable flags.
 */
package com.jalvelio.ui.archiving;

import com.jalvelio.dto.stubs.StubTransferModel;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

class ArchivingUiStartModel {

    /**
     * Because a disabled transfer model is also stored as null, `EMPTY` equals any model built
     * from a disabled transfer model.
     */
    static final ArchivingUiStartModel EMPTY = new ArchivingUiStartModel();
    // null when archiving is not enabled
    private final StubTransferModel transferModel;

    private ArchivingUiStartModel() {
        this.transferModel = null;
    }

    ArchivingUiStartModel(StubTransferModel transferModel) {
        // Discards a disabled model, so every getter then throws `IllegalStateException` via
        // `checkState`.
        this.transferModel = transferModel.isEnabled() ? transferModel : null;
    }

    int getNotAccessedInDays() {
        Preconditions.checkState(transferModel != null, "empty model");

        return transferModel.getLagDurationInDays();
    }

    List<String> getLocatedIn() {
        Preconditions.checkState(transferModel != null, "empty model");

        // A populated inclusion list still yields an empty list when inclusions are disabled;
        // `getExceptIn` treats exclusions the same way.
        return transferModel.isFolderInclusionsEnabled()
                ? transferModel.getFolderInclusions()
                : Collections.emptyList();
    }

    List<String> getExceptIn() {
        Preconditions.checkState(transferModel != null, "empty model");

        return transferModel.isFolderExclusionsEnabled()
                ? transferModel.getFolderExclusions()
                : Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArchivingUiStartModel that = (ArchivingUiStartModel) o;

        // Equality rests only on the kept transfer model, with both-null counting as equal.
        return transferModel != null ? transferModel.equals(that.transferModel) : that.transferModel == null;
    }

    @Override
    public int hashCode() {
        return transferModel != null ? transferModel.hashCode() : 0;
    }

}
