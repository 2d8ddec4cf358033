/*
 * Presents a MetaInput subtree as a VssMetaInput whose paths are relative to vssRootPath. listMeta
 * keeps only paths under the root and strips the root's elements; readMeta prepends the root
 * again. With root r, a listed r/a/b becomes a/b, and readMeta(a/b) reads r/a/b.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.VssMetaInput;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

public class VssMetaInputAdapter implements VssMetaInput {
    private final TreePath vssRootPath;
    private final MetaInput metaInput;

    public VssMetaInputAdapter(TreePath vssRootPath, MetaInput metaInput) {
        this.vssRootPath = vssRootPath;
        this.metaInput = metaInput;
    }

    @Override
    public Set<TreePath> listMeta() throws IOException {
        return metaInput.listMeta().stream()
                         .filter(vssRootPath::isAncestorOf)
                         .map(path -> path.subPath(vssRootPath.getElementCount(), path.getElementCount()))
                         .collect(Collectors.toSet());
    }

    @Override
    public byte[] readMeta(TreePath path) throws IOException {
        return metaInput.readMeta(vssRootPath.append(path));
    }
}
