package com.jalvelio.common.vss;

import com.jalvelio.selection.Authority;

/**
 * Edits the selection of a VSS feature model.
 */
public interface VssModelEditor {

    /**
     * Includes every entity of the model under the given authority.
     *
     * @param authority the selection layer to include in
     */
    void includeAll(Authority authority);

    /**
     * @return the model with the edited selection.
     */
    VssModel build();
}
