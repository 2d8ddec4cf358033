/*
 * Holds one decoded mount-table record: its type, tree path, index UUID, string statistics,
 * erasure entries with their count, and malware states keyed by item id. The constructor passes
 * each reference argument through Preconditions.checkNotNull, which throws NullPointerException
 * naming the argument. The int erasureCount is stored as given. The getters return the same map
 * and list objects that were passed in, so later changes to them show through.
 */
package com.jalvelio.layout;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MountEntry {
    private final MountType type;
    private final TreePath path;
    private final UUID indexId;
    private final Map<String, String> mountStatistics;
    /**
     * Not checked against dataErasureEntryList; MountTable.toList sets it to that list's length
     * for layout version 11 or later and to 0 before that.
     */
    private final int erasureCount;
    private final List<DataErasureEntry> dataErasureEntryList;
    /**
     * Keys are item ids read from the byte form, so one item id holds a single state.
     */
    private final Map<Integer, MalwareEntry.State> malwareEntryMap;

    public MountEntry(MountType type, TreePath path, UUID indexId, Map<String, String> mountStatistics, int erasureCount,
                      List<DataErasureEntry> dataErasureEntryList, Map<Integer, MalwareEntry.State> malwareEntryMap) {
        this.type = Preconditions.checkNotNull(type, "type");
        this.path = Preconditions.checkNotNull(path, "path");
        this.indexId = Preconditions.checkNotNull(indexId, "indexId");
        this.mountStatistics = Preconditions.checkNotNull(mountStatistics, "mountStatistics");
        this.erasureCount = erasureCount;
        this.dataErasureEntryList = Preconditions.checkNotNull(dataErasureEntryList, "dataErasureEntryList");
        this.malwareEntryMap = Preconditions.checkNotNull(malwareEntryMap, "malwareEntryMap");
    }

    public int getErasureCount() {
        return erasureCount;
    }

    public MountType getType() {
        return type;
    }

    public TreePath getPath() {
        return path;
    }

    public UUID getIndexId() {
        return indexId;
    }

    public Map<String, String> getMountStatistics() {
        return mountStatistics;
    }

    public List<DataErasureEntry> getDataErasureEntryList() {
        return dataErasureEntryList;
    }

    public Map<Integer, MalwareEntry.State> getMalwareEntryMap() {
        return malwareEntryMap;
    }
}
