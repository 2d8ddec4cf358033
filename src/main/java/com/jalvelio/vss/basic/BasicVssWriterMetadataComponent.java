/*
 * Describes one component from a writer's metadata: its type, name, optional logical path and
 * caption, two selectability flags, and four lists of plain files, database files, database log
 * files and dependencies. All values are stored as given, with no copying or null checks. Each
 * count and get pair reads the same list, so indexes run from 0 to count minus one, and List.get
 * enforces the bounds. The component can also be read through VssWriterComponentId, which copies
 * its type, logical path, name and caption.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vsstypes.VssComponentType;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataDependency;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class BasicVssWriterMetadataComponent implements VssWriterMetadataComponent {

    private final VssComponentType type;
    private final String name;
    private final Optional<String> logicalPath;
    private final Optional<String> caption;
    /**
     * The backup and restore flags are separate, so a component can be selectable for one and not
     * the other.
     */
    private final boolean isSelectableForBackup;
    private final boolean isSelectableForRestore;

    /**
     * Plain files are kept apart from the database and log file lists; getFileCount covers only
     * this list, not all three.
     */
    private final List<VssWriterMetadataFileDescriptor> fileList;
    private final List<VssWriterMetadataFileDescriptor> databaseFileList;
    private final List<VssWriterMetadataFileDescriptor> databaseLogFileList;
    private final List<VssWriterMetadataDependency> dependencyList;

    /**
     * The two boolean flags sit next to each other, and so do the three file-descriptor lists, so
     * arguments given in the wrong order still compile and end up in the wrong fields.
     */
    public BasicVssWriterMetadataComponent(
            VssComponentType type,
            String name,
            Optional<String> logicalPath,
            Optional<String> caption,
            boolean isSelectableForBackup, boolean isSelectableForRestore,
            List<VssWriterMetadataFileDescriptor> fileList,
            List<VssWriterMetadataFileDescriptor> databaseFileList,
            List<VssWriterMetadataFileDescriptor> databaseLogFileList,
            List<VssWriterMetadataDependency> dependencyList) {
        this.type = type;
        this.name = name;
        this.logicalPath = logicalPath;
        this.caption = caption;
        this.isSelectableForBackup = isSelectableForBackup;
        this.isSelectableForRestore = isSelectableForRestore;
        this.fileList = fileList;
        this.databaseFileList = databaseFileList;
        this.databaseLogFileList = databaseLogFileList;
        this.dependencyList = dependencyList;
    }

    @Override
    public VssComponentType getType() {
        return this.type;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Optional<String> getLogicalPath() {
        return this.logicalPath;
    }

    @Override
    public Optional<String> getCaption() {
        return this.caption;
    }

    @Override
    public boolean isSelectableForBackup() {
        return this.isSelectableForBackup;
    }

    @Override
    public boolean isSelectableForRestore() {
        return this.isSelectableForRestore;
    }

    @Override
    public int getFileCount() {
        return this.fileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getFile(int index) {
        return this.fileList.get(index);
    }

    /**
     * Builds a new stream on each call, because a stream can be consumed only once. It covers
     * fileList only.
     */
    public Stream<VssWriterMetadataFileDescriptor> getFiles() {
        return this.fileList.stream();
    }

    @Override
    public int getDatabaseFileCount() {
        return this.databaseFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getDatabaseFile(int index) {
        return this.databaseFileList.get(index);
    }

    @Override
    public int getDatabaseLogFileCount() {
        return this.databaseLogFileList.size();
    }

    @Override
    public VssWriterMetadataFileDescriptor getDatabaseLogFile(int index) {
        return this.databaseLogFileList.get(index);
    }

    @Override
    public int getDependencyCount() {
        return this.dependencyList.size();
    }

    public VssWriterMetadataDependency getDependency(int index) {
        return this.dependencyList.get(index);
    }

    /**
     * Shows the identity and flags but none of the lists. An empty Optional prints as '', so a
     * component named Db with no path prints logicalPath='' and looks the same as one whose path
     * is Optional.of("").
     */
    @Override
    public String toString() {
        return "BasicVssWriterMetadataComponent{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", logicalPath='" + logicalPath.orElse("") + '\'' +
                ", caption='" + caption.orElse("") + '\'' +
                ", isSelectableForBackup=" + isSelectableForBackup +
                ", isSelectableForRestore=" + isSelectableForRestore +
                '}';
    }
}
