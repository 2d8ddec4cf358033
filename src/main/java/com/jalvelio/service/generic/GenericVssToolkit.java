package com.jalvelio.service.generic;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GenericVssToolkit implements VssTreeModelProvider {

  private final VolumeShadowCopyService vssService;

  GenericVssToolkit(VolumeShadowCopyService vssService) {
    this.vssService = vssService;
  }

  public boolean isSupported() {
    return vssService.isSupported();
  }

  /**
   * Discovers all writers through a client that ignores issues; the client is closed even if
   * discovery throws.
   */
  @Override
  public VssTreeModel getVssTreeModel() {
    try (VssClient client = vssService.createIssueIgnoringClient()) {
      client.initializeForBackup(CancellationToken.DISABLED, VssBackupSpec.discoverAll());
      return client.getWriterModel();
    }
  }

  /**
   * Gets the set of writers detected by the selection model
   * @param selectionModel selection model to look for writers
   * @return set of writer class IDs that are represented by the selection model
   */
  public Set<UUID> getWriterClassIds(SelectionModel selectionModel) {
    Set<UUID> writers = new HashSet<>();
    // Duplicate roots from the same writer collapse into one ID in the set.
    for (InclusionEntry inclusionRoot : selectionModel.listInclusionRoots()) {
      writers.add(getWriterIdFromPath(inclusionRoot.getPath()));
    }
    return writers;
  }

  /**
   * Gets writer class ID associated with the given path; the root of the path is the writer class ID.
   * @param path path with which to find a writer class ID
   * @return writer class ID corresponding to the input path
   */
  private UUID getWriterIdFromPath(TreePath path) {
    // Throws IllegalArgumentException if the root name is not a UUID string.
    return UUID.fromString(path.getRoot().getName());
  }
}
