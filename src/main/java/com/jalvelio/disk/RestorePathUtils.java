/*
 * Builds restore destinations by placing an original path, minus a given number of leading
 * elements, under a target directory. The first remaining element is adjusted so it can serve as a
 * plain directory name.
 */
package com.jalvelio.disk;

import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Strings;

class RestorePathUtils
{
    private RestorePathUtils()
    {}

    /**
     * Drops an empty root element, or makes the root element usable as a plain directory name by replacing
     * a ':' or a special path prefix with '_'.
     */
    private static TreePath safeRelativePath(TreePath relativePath)
    {
        final TreePath topPath = relativePath.getRoot();
        if(
                Strings.isNullOrEmpty(topPath.getName())
        )
        {
            // An empty root name is removed entirely, so the following element becomes the first
            // one under the target.
            relativePath = relativePath.skip(1);
        }
        else if(topPath.getName().contains(":"))
        {
            // The checks are tried in order and only the first match applies; for example, a root
            // named "C:" becomes "C_".
            relativePath = topPath.rename(topPath.getName().replace(':', '_')).append(relativePath.skip(1));
        }
        else if(SpecialPath.isSpecialPath(topPath))
        {
            relativePath = topPath.rename(topPath.getName().replace(SpecialPath.getPrefix(), "_")).append(relativePath.skip(1));
        }

        return relativePath;
    }

    static TreePath resolveTargetPath(TreePath originalPath, TreePath targetPath, int numberOfPrefixElementsToDrop)
    {
        // If nothing would remain after the drop, the target itself is the destination; an
        // original path of 2 elements with 2 to drop returns targetPath unchanged.
        if(originalPath.isEmpty() || (originalPath.getElementCount() <= numberOfPrefixElementsToDrop))
        {
            return targetPath;
        }
        return targetPath.append(
                safeRelativePath(
                        originalPath.skip(numberOfPrefixElementsToDrop)
                )
        );
    }
}
