/*
 * Sets out the generic VSS feature: support and enablement checks, building a model against a VSS
 * tree, creating and loading transfer models, and the node and item editing operations inherited
 * from SelectableFeatureService. DISABLED is the implementation used on platforms where the
 * feature is not available.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * Service to manage Generic VSS.
 */
public interface GenericVssFeature extends SelectableFeatureService {
  /**
   * Reports unsupported and disabled. loadFromBackup returns empty, so backup loading still works
   * without the feature. Every other model, transfer and editing call throws
   * UnsupportedOperationException, so callers must check isSupported or isEnabled before using
   * those calls.
   */
  GenericVssFeature DISABLED = new GenericVssFeature() {
    @Override
    public boolean isSupported() {
      return false;
    }

    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public GenericVssModel getModel(VssTreeModel vssTreeModel) {
      throw new UnsupportedOperationException();
    }

    @Override
    public GenericVssTransferModel getTransferModel() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo) {
      return Optional.empty();
    }

    @Override
    public void includeNode(TreePath path, OptionalLong filterId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void excludeNode(TreePath path, OptionalLong filterId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void removeNode(TreePath path, OptionalLong filterId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clearNode(TreePath path) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void includeItem(TreePath path) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void excludeItem(TreePath path) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void removeItem(TreePath path) {
      throw new UnsupportedOperationException();
    }
  };

  @Override
  boolean isSupported();

  /**
   * {@inheritDoc}
   */
  @Override
  boolean isEnabled();

  /**
   * {@inheritDoc}
   */
  @Override
  GenericVssModel getModel(VssTreeModel vssTreeModel);

  /**
   * Serializes the current model into its transferable form.
   */
  GenericVssTransferModel getTransferModel();

  /**
   * Returns empty when the backup holds no generic VSS model. Reading the backup can throw
   * IOException.
   */
  Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

}
