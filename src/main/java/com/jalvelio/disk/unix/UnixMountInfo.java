/*
 * Describes one mount: its source, mount point, filesystem type and an optional read-only flag,
 * with the source and mount point also parsed into tree paths. Instances sort by mount point path,
 * then by source, then by filesystem type. Equality and hash instead use the raw strings and the
 * read-only flag.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import jakarta.annotation.Nonnull;

import java.util.Objects;
import java.util.Optional;

public class UnixMountInfo implements Comparable<UnixMountInfo> {
    public String from;
    public final String to;
    public final String fileSystemType;
    public final Optional<Boolean> readOnly;
    private final TreePath toTreePath;
    /**
     * null when the source string is empty; compareTo then orders by the raw source strings.
     */
    private final TreePath fromTreePath;

    public UnixMountInfo(String from, String to, String fileSystemType, Optional<Boolean> readOnly, TreePathFactory treePathFactory) {
        this.from = from;
        this.to = to;
        this.fileSystemType = fileSystemType;
        this.readOnly = readOnly;
        this.fromTreePath = from.isEmpty() ? null : treePathFactory.parse(fixUncPath(from));
        this.toTreePath = treePathFactory.parse(to);
    }

    /**
     * A path that starts with two backslashes loses the first one, and every remaining backslash
     * becomes '/'; for example \\srv\data becomes /srv/data.
     */
    private static String fixUncPath(String path) {
        return path.startsWith("\\\\")
                ? path.substring(1).replace('\\', '/')
                : path;
    }

    TreePath getToTreePath() {
        return toTreePath;
    }

    @Override
    public int compareTo(@Nonnull UnixMountInfo o) {
        // The read-only flag takes no part in ordering, so a sorted set keeps only one of two
        // mounts that differ only in that flag.
        int ret = this.toTreePath.compareTo(o.toTreePath);
        if (0 == ret) {
            // Parsed source paths are compared only when both sides have one. If either source is
            // empty, the raw strings decide, and an empty source sorts before any non-empty one.
            if (null != this.fromTreePath && null != o.fromTreePath) {
                ret = this.fromTreePath.compareTo(o.fromTreePath);
            } else {
                ret = this.from.compareTo(o.from);
            }
        }
        if (0 == ret) {
            ret = this.fileSystemType.compareTo(o.fileSystemType);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnixMountInfo)) return false;

        final UnixMountInfo that = (UnixMountInfo) o;

        if (!Objects.equals(this.from, that.from)) return false;
        if (!Objects.equals(this.to, that.to)) return false;
        if (!Objects.equals(this.fileSystemType, that.fileSystemType)) return false;
        return this.readOnly.equals(that.readOnly);
    }

    @Override
    public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (fileSystemType != null ? fileSystemType.hashCode() : 0);
        result = 31 * result + (readOnly.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "UnixMountInfo{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", fileSystemType='" + fileSystemType + '\'' +
                ", readOnly=" + readOnly.map(ro -> ro ? "ro" : "rw").orElse("?") +
                '}';
    }
}
