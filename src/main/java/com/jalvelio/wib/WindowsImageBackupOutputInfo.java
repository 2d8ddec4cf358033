package com.jalvelio.wib;

import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Information about the Windows Image Backup output after wbadmin ends.
 */
class WindowsImageBackupOutputInfo {

    /**
     * Computer name and dated directory names, with the newest first and the older ones after it.
     */
    private final String computerName;
    private final String currentBackupDirectoryName;
    private final Iterable<String> oldBackupDirectoryNames;

    /**
     *
     * @param backupDirectoryNames
     * the foremost one is the <tt>currentBackupDirectoryName</tt> and the rest are
     * older backups. Must contain at least one entry
     * @param computerName
     * name of the computer folder the dumps were saved in
     */
    public WindowsImageBackupOutputInfo(String computerName, List<String> backupDirectoryNames) {
        // A null or empty computer name is rejected, since it becomes a path element.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(computerName), "computerName empty");
        Preconditions.checkNotNull(backupDirectoryNames, "backupDirectoryNames");
        Preconditions.checkArgument(backupDirectoryNames.size() > 0, "backupDirectoryNames needs at least 1 element");

        this.computerName = computerName;
        // only first entry
        this.currentBackupDirectoryName = backupDirectoryNames.get(0);
        // skip first entry
        this.oldBackupDirectoryNames = Iterables.skip(backupDirectoryNames, 1);
    }

    public String getComputerName() {
        return computerName;
    }

    /**
     * @param imagePath
     * e.g. /win8/hyper-v-vm/
     * @return
     * the path to the folder named <tt>computerName</tt>, which stores backups
     */
    public TreePath getComputerPath(final TreePath imagePath) {

        // For the image path /win8/hyper-v-vm/ and computer PC1, this gives /win8/hyper-v-vm/PC1.
        return imagePath.append(computerName);
    }

    public String getCurrentBackupDirectoryName() {
        return currentBackupDirectoryName;
    }

    /**
     * @param imagePath
     * e.g. /win8/hyper-v-vm/
     * @return
     * the path to the current dump
     */
    public TreePath getCurrentBackupDirectoryPath(final TreePath imagePath) {
        return getComputerPath(imagePath).append(currentBackupDirectoryName);
    }

    /**
     * @param imagePath
     * e.g. /win8/hyper-v-vm/
     * @return
     * the paths to the old backup directories found on dump path
     */
    public Iterable<TreePath> getOldBackupDirectoryPaths(final TreePath imagePath) {
        final TreePath computerPath = getComputerPath(imagePath);
        return Iterables.transform(
            oldBackupDirectoryNames,
            new Function<String, TreePath>() {
                @Override
                public TreePath apply(final String input) {
                    // A null name maps to a null path instead of throwing.
                    return input == null ? null :
                        computerPath.append(input);
                }
            });
    }
}
