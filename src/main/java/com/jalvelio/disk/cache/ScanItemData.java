/*
 * Flat, Jackson-serializable copy of one ScanItem as stored in cache chunks. It keeps only the
 * item's own name, not its full tree path, so convert needs the parent path to rebuild the
 * ScanItem. Extra data bytes are stored as Base64 strings and decoded back on conversion.
 */
package com.jalvelio.disk.cache;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.LongFileId;
import com.jalvelio.scan.ScanItem;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Base64;
import java.util.Map;
import java.util.Objects;

public class ScanItemData {
    private String name;
    private String physicalPath;
    private long fileId;
    private long changeTime;
    private long lastModified;
    private long lastAccessed;
    private long size;
    private boolean link;
    // extra data values are Base64 encoded
    private Map<String, String> extraMap;

    /**
     * Jackson constructor used when reading chunks; extraMap may arrive null, which convert(Map)
     * treats as empty.
     */
    @JsonCreator
    ScanItemData(@JsonProperty("name") String name,
                 @JsonProperty("physicalPath") String physicalPath,
                 @JsonProperty("fileId") long fileId,
                 @JsonProperty("changeTime") long changeTime,
                 @JsonProperty("lastModified") long lastModified,
                 @JsonProperty("lastAccessed") long lastAccessed,
                 @JsonProperty("size") long size,
                 @JsonProperty("link") boolean link,
                 @JsonProperty("extraMap") Map<String, String> extraMap) {
        this.name = name;
        this.physicalPath = physicalPath;
        this.fileId = fileId;
        this.changeTime = changeTime;
        this.lastModified = lastModified;
        this.lastAccessed = lastAccessed;
        this.size = size;
        this.link = link;
        this.extraMap = extraMap;
    }

    /**
     * Copies from a live ScanItem: only the last path segment is kept, the file id is stored as
     * its long value, and extra data is encoded.
     */
    ScanItemData(ScanItem scanItem) {
        this.name = scanItem.getPath().getName();
        this.physicalPath = scanItem.getPhysicalPath();
        this.fileId = scanItem.getFileId().getId();
        this.changeTime = scanItem.getChangeTime();
        this.lastModified = scanItem.getLastModified();
        this.lastAccessed = scanItem.getLastAccessed();
        this.size = scanItem.getSize();
        this.link = scanItem.isLink();
        this.extraMap = convert(scanItem.getExtra());
    }

    public String getName() {
        return name;
    }

    public String getPhysicalPath() {
        return physicalPath;
    }

    public long getFileId() {
        return fileId;
    }

    public long getChangeTime() {
        return changeTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    public long getSize() {
        return size;
    }

    public boolean isLink() {
        return link;
    }

    public Map<String, String> getExtraMap() {
        return extraMap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhysicalPath(String physicalPath) {
        this.physicalPath = physicalPath;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public void setChangeTime(long changeTime) {
        this.changeTime = changeTime;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLink(boolean link) {
        this.link = link;
    }

    public void setExtraMap(Map<String, String> extraMap) {
        this.extraMap = extraMap;
    }

    /**
     * Rebuilds a ScanItem whose path is the parent with the stored name appended, e.g. parent a/b
     * and name c give a/b/c; the file id is restored through LongFileId.from.
     */
    public ScanItem convert(TreePath parent) {
        return new ScanItem(LongFileId.from(fileId),
                parent.append(name),
                physicalPath,
                changeTime,
                lastModified,
                lastAccessed,
                size,
                link,
                convert(extraMap));
    }

    /**
     * Encodes the bytes of each extra value with standard Base64, e.g. bytes 1, 2, 3 become AQID.
     * Requires a non-null ExtraMap.
     */
    private Map<String, String> convert(ExtraMap extra) {
        Map<String, String> map = Maps.newHashMap();
        extra.entries().iterator().forEachRemaining(entry -> map.put(entry.getKey(), Base64.getEncoder().encodeToString(entry.getValue().getData())));
        return map;
    }

    /**
     * Decodes each value back to bytes, and a null map gives an empty ExtraMap. A value that is
     * not valid Base64 makes the decoder throw IllegalArgumentException.
     */
    private ExtraMap convert(Map<String, String> extra) {
        ImmutableMap.Builder<String, ExtraData> mapBuilder = ImmutableMap.builder();
        if(extra != null){
            extra.forEach((key, value) -> mapBuilder.put(key, ExtraData.of(Base64.getDecoder().decode(value))));
        }
        return ExtraMap.of(mapBuilder.build());
    }

    /**
     * Compares every field, and extraMap by its encoded strings, so two items with identical extra
     * bytes are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanItemData)) return false;
        ScanItemData that = (ScanItemData) o;
        return getFileId() == that.getFileId() &&
                getChangeTime() == that.getChangeTime() &&
                getLastModified() == that.getLastModified() &&
                getLastAccessed() == that.getLastAccessed() &&
                getSize() == that.getSize() &&
                isLink() == that.isLink() &&
                Objects.equals(getName(), that.getName()) &&
                Objects.equals(getPhysicalPath(), that.getPhysicalPath()) &&
                Objects.equals(getExtraMap(), that.getExtraMap());
    }

    /**
     * Hashes the same fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getName(), getPhysicalPath(), getFileId(), getChangeTime(), getLastModified(), getLastAccessed(), getSize(), isLink(), getExtraMap());
    }
}
