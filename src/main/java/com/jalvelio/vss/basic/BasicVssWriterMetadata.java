/*
 * Carries one writer's metadata: identity, usage type, backup schema, an optional restore method,
 * the component list, excluded files, alternate location mappings, and an XML string. The lists
 * are stored without copying, so if a caller later changes a list it passed, the count and index
 * methods see the change. Each count and get pair reads the same list, and lookups follow List.get
 * bounds rules.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vsstypes.VssUsageType;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;
import com.jalvelio.vsstypes.VssWriterMetadataRestoreMethod;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class BasicVssWriterMetadata implements VssWriterMetadata {

    private final String name;
    private final UUID classId;
    private final UUID instanceId;
    private final VssUsageType usageType;
    private final int backupSchema;

    private final List<VssWriterMetadataComponent> componentList;
    private final List<VssWriterMetadataFileDescriptor> excludeFileList;
    private final Optional<VssWriterMetadataRestoreMethod> restoreMethod;
    private final List<VssWriterMetadataFileDescriptor> alternateLocations;
    private final String xml;

    /**
     * The parameter order differs from the field order: restoreMethod comes before the lists.
     * excludeFileList and alternateLocations have the same type and sit next to each other, so
     * swapping them still compiles.
     */
    public BasicVssWriterMetadata(
            String name,
            UUID classId,
            UUID instanceId,
            VssUsageType usageType,
            int backupSchema,
            Optional<VssWriterMetadataRestoreMethod> restoreMethod,
            List<VssWriterMetadataComponent> componentList,
            List<VssWriterMetadataFileDescriptor> excludeFileList,
            List<VssWriterMetadataFileDescriptor> alternateLocations, String xml) {
        this.name = name;
        this.classId = classId;
        this.instanceId = instanceId;
        this.usageType = usageType;
        this.backupSchema = backupSchema;
        this.restoreMethod = restoreMethod;
        this.componentList = componentList;
        this.excludeFileList = excludeFileList;
        this.alternateLocations = alternateLocations;
        this.xml = xml;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public UUID getClassId() {
        return this.classId;
    }

    @Override
    public UUID getInstanceId() {
        return this.instanceId;
    }

    public VssUsageType getUsageType() {
        return this.usageType;
    }

    public int getBackupSchema() {
        return this.backupSchema;
    }

    @Override
    public int getComponentCount() {
        return this.componentList.size();
    }

    @Override
    public VssWriterMetadataComponent getComponent(int index) {
        return this.componentList.get(index);
    }

    @Override
    public int getExcludeFileCount() {
        return this.excludeFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getExcludeFile(int index) {
        return this.excludeFileList.get(index);
    }

    @Override
    public Optional<VssWriterMetadataRestoreMethod> getRestoreMethod() {
        return this.restoreMethod;
    }

    /**
     * Valid indexes run from 0 to one less than the size of the alternateLocations list given to
     * the constructor.
     */
    public VssWriterMetadataFileDescriptor getAlternateLocationMapping(int index) {
        return this.alternateLocations.get(index);
    }

    /**
     * Returns the string passed to the constructor and does not build XML from the fields, so it
     * matches them only if the caller made it match.
     */
    public String saveAsXML() {
        return this.xml;
    }
}
