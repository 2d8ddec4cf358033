package com.jalvelio.vss.selection;

import com.jalvelio.vss.VssWriterComponentId;

import java.util.List;

/**
 * Lists the components of the selection that have explicitly included files.
 */
public interface VssExplicitInclusionService {
    /**
     * @return list of components which have explicitly included files from backup selection.
     */
    List<VssWriterComponentId> getExplicitlyIncludedComponents();
}
