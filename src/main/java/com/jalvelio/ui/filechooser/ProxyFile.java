/*
 * A java.io.File whose answers come from a FileDesc instead of the local disk, with its parent
 * looked up through a ParentSupplier.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.dto.browse.FileDesc;

import java.io.File;
import java.util.Objects;
import java.util.Optional;

public class ProxyFile extends File {
    private final FileDesc fileDesc;
    private final ParentSupplier parentSupplier;

    ProxyFile(ParentSupplier parentSupplier, FileDesc fileDesc) {
        // The File superclass path is the desc id, so inherited methods that read that path, such
        // as getName, see the id rather than the value getPath returns.
        super(fileDesc.getId());
        this.fileDesc = fileDesc;
        this.parentSupplier = parentSupplier;
    }

    public FileDesc getFileDesc() {
        return fileDesc;
    }

    //region File interface overrides:
    @Override
    public boolean exists() {
        return fileDesc.isExists();
    }

    @Override
    public boolean isAbsolute() {
        return fileDesc.isAbsolute();
    }

    @Override
    public boolean isDirectory() {
        return fileDesc.isDirectory();
    }

    @Override
    public String getPath() {
        return fileDesc.getPath();
    }

    @Override
    public boolean canWrite() {
        // Always reports the file as not writable.
        return false;
    }

    @Override
    public File getParentFile() {
        // An empty Optional becomes null, which is File's value for no parent.
        return parentSupplier.getParent(fileDesc).orElse(null);
    }

    @Override
    public File getCanonicalFile() {
        // Returns this object unchanged, with no path resolution.
        return this;
    }

    @Override
    public String getAbsolutePath() {
        return fileDesc.getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        // Equal to any File, proxy or not, that has the same absolute path.
        if (Objects.isNull(o) || !(o instanceof File)) { return false; }
        File file = (File) o;
        return file.getAbsolutePath().equals(getAbsolutePath());
    }

    @Override
    public int hashCode() {
        // A null desc gives 0.
        int result = fileDesc != null ? fileDesc.hashCode() : 0;
        result = 31 * result;
        return result;
    }
    //endregion

    interface ParentSupplier {
        Optional<File> getParent(FileDesc fileDesc);
    }
}
