/*
 * Reads shadow copy metadata back from a VssMetaInput: an optional backup components document, the
 * writer metadata documents and a tree model. Each of these may fail with IOException.
 */
package com.jalvelio.vss;

import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface VssMetaInputStorageService {
    Optional<String> loadBackupComponentsDocument(VssMetaInput metaInput) throws IOException;
    List<String> loadWriterMetadataDocuments(VssMetaInput metaInput) throws IOException;
    VssTreeModel getVssTreeModel(VssMetaInput metaInput) throws IOException;
}
