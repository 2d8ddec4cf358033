/*
 * Builds file selections that hide a writer's chunk store from backup when a setting asks for it.
 * getFeatureFileSelections starts an empty layered editor. Only when the chunk-store exclusion
 * setting is true does it look up the writer with the dedup ID in the live VSS tree model. Each
 * component of each instance of that writer goes to excludeChunkStore, which edits the shared
 * editor in place. The editor is always returned wrapped as INTERNAL_FEATURE selections, and it
 * holds no edits when the setting is false or the writer is absent.
 */
package com.jalvelio.service.fsr.windows;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DedupChunkStoreExcludedSetting;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DedupSelectionEditor implements FileSelectionEditorService {

    /**
     * Compared with equals, so only a component whose name matches exactly, case included, has its
     * files excluded.
     */
    private static final String CHUNK_STORE = "Chunk Store";

    private static final UUID DEDUP_WRITER_ID = FsrWriterInfo.getDedupWriterID();
    private final SettingStore settingStore;
    private final DedupChunkStoreExcludedSetting chunkStoreExcludedSetting;
    private final TreePathFactory treePathFactory;

    @Autowired
    public DedupSelectionEditor(SettingStore settingStore,
                                DedupChunkStoreExcludedSetting chunkStoreExcludedSetting,
                                TreePathFactory treePathFactory) {
        this.settingStore = settingStore;
        this.chunkStoreExcludedSetting = chunkStoreExcludedSetting;
        this.treePathFactory = treePathFactory;
    }

    @Override
    public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel liveModel,
                                                          FileRedirectTracker fileRedirectTracker) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

        // The setting is read from the store on each call rather than cached.
        if (chunkStoreExcludedSetting.getValue(settingStore)) {
            liveModel.findWriterById(DEDUP_WRITER_ID).ifPresent(m ->
                    m.getInstances().forEach(instance -> instance.getComponents().forEach(c -> excludeChunkStore(editor, c))));
        }

        return new FeatureFileSelections(FeatureType.INTERNAL_FEATURE, editor);
    }

    private void excludeChunkStore(BasicLayeredSelectionModelEditor editor, VssTreeComponentModel c) {
        VssWriterMetadataComponent metadata = c.getMetadata();
        if (metadata.getName().equals(CHUNK_STORE)) {
            // Walks the file descriptors by index from 0 to getFileCount() - 1; a component with
            // no files adds no exclusions.
            for (int i = 0; i < metadata.getFileCount(); i++) {
                VssWriterMetadataFileDescriptor file = metadata.getFile(i);
                TreePath path = treePathFactory.parse(file.getPath());
                // Each metadata path is excluded in the ShadowCopyFeature layer twice, once as an
                // item and once as a node.
                editor.getLayerEditor(Authority.ShadowCopyFeature).excludeItem(path);
                editor.getLayerEditor(Authority.ShadowCopyFeature).excludeNode(path);
            }
        }
    }
}
