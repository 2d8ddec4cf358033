/*
 * Publishes the system content set factory's object entries as metadata items and never restores
 * them. metaData turns each ContentSetObjectEntry into a MetaDataItem from its path and bytes,
 * dropping the key. If the factory throws IOException, the error is logged under the
 * "metadata.environment" string resource and an empty list is returned instead. The service
 * reports itself supported and enabled whatever setting store is passed.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnvironmentMetaDataService  implements MetaDataService {
    private final Logger LOGGER = LoggerFactory.getLogger(EnvironmentMetaDataService.class);

    private final SystemSelectionModelEditorContentSetFactory systemSelectionModelEditorContentSetFactory;

    private final StringResource strRes;

    @Autowired
    public EnvironmentMetaDataService(SystemSelectionModelEditorContentSetFactory systemSelectionModelEditorContentSetFactory,
                                      StringResource strRes) {
        this.systemSelectionModelEditorContentSetFactory = systemSelectionModelEditorContentSetFactory;
        this.strRes = strRes;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return true;
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        try {
            return systemSelectionModelEditorContentSetFactory.getContentSetObjectEntries().stream()
                    .map(entry -> new MetaDataItem(entry.getPath(), entry.getData()))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // The failure is not rethrown, so a caller sees only an empty list, with no other
            // signal besides this log entry.
            LOGGER.error(strRes.getString("metadata.environment"), e);
            return Collections.emptyList();
        }
    }

    @Override
    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        //Currently a no-op.
    }
}
