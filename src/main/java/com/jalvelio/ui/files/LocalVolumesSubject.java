package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiTreeEntry;
import com.google.common.base.Preconditions;

import java.util.List;

/**
 * The local volumes grouped by file system type, observable for changes of the volume set or of a
 * volume's state.
 */
public interface LocalVolumesSubject {

    /**
     * Told when volumes were added or a volume node changed.
     */
    interface Observer {
        void notifyVolumesChanged();
    }

    /**
     * A file system type (for example "NTFS"), compared by name.
     */
    final class FileSystemType {
        private final String name;

        public FileSystemType(String name) {
            // Null names are rejected here, so equals, hashCode and toString can use name without
            // a check.
            this.name = Preconditions.checkNotNull(name);
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            // The comparison is case-sensitive, so "NTFS" and "ntfs" are different types.
            return o instanceof FileSystemType && name.equals(((FileSystemType) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    void add(Observer volumeObserver);

    /**
     * Returns the volume nodes of the given file system type, empty when there are none.
     */
    List<TreeTableUiTreeEntry> volumesForFileSystem(FileSystemType fileSystem);
}
