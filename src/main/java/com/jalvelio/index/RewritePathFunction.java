/*
 * Rewrites entry paths that lie under, or on the way to, a source path so they sit at the matching
 * place under a target path. Entries whose path does not match are returned unchanged and null
 * passes through. Shorter entry paths are compared against the source truncated to their length,
 * so ancestors of the source map to the matching prefix of the target.
 */
package com.jalvelio.index;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewritePathFunction implements Function<IndexEntry, IndexEntry> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RewritePathFunction.class);
    private final TreePath sourcePath;
    private final TreePath targetPath;

    public RewritePathFunction(TreePath sourcePath, TreePath targetPath) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
    }

    /**
     * Truncates the template to the entry's length when the entry is shorter. Example: template
     * a/b/c with entry a/b gives a/b, while entry a/b/c/d keeps a/b/c.
     */
    private TreePath getComparableTemplatePath(TreePath path, TreePath templatePath) {
        if (path.getElementCount() < templatePath.getElementCount()) {
            return templatePath.subPath(0, path.getElementCount());
        } else {
            return templatePath;
        }
    }

    @Override
    public IndexEntry apply(IndexEntry entry) {
        if (entry == null) {
            return null;
        }
        
        TreePath entryPath = entry.getPath();
        
        TreePath comparableSourcePath = getComparableTemplatePath(entryPath, sourcePath);
        // Example with source a/b/c and target x/y: entry q/r fails this test and is returned as
        // is.
        if (!entryPath.startsWith(comparableSourcePath)) {
            return entry;
        }
        
        TreePath comparableTargetPath = getComparableTemplatePath(entryPath, targetPath);
        // Continuing that example, entry a/b/c/d becomes x/y plus d, that is x/y/d, and entry a/b
        // becomes x/y plus an empty tail.
        TreePath rewrittenPath = comparableTargetPath.append(entryPath.subPath(comparableSourcePath.getElementCount(), entryPath.getElementCount()));
        // The level check keeps path joining off the normal path; identity rewrites are not
        // logged.
        if (LOGGER.isDebugEnabled() && !entryPath.equals(rewrittenPath)) {
            Joiner joiner = Joiner.on(File.separatorChar);
            LOGGER.debug("Rewriting '{}' to '{}'", entryPath.getFullPath(joiner), rewrittenPath.getFullPath(joiner));
        }

        return entry.path(rewrittenPath);
    }
}
