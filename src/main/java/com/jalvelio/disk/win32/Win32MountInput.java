/*
 * Win32 MountInput that logs each operation and delegates it to Win32InputFactory. Physical
 * TreePaths are turned into strings joined with File.separator before being passed on. Logical
 * paths are used only in debug messages. Each debug message is guarded by isDebugEnabled, so the
 * path strings are built only when debug logging is on.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemRehydrationInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNodeLink;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Win32MountInput implements MountInput
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32MountInput.class);

    private final Win32InputFactory inputFactory;
    private final TreePath treePath;

    Win32MountInput(Win32InputFactory inputFactory, TreePath treePath)
    {
        this.inputFactory = inputFactory;
        this.treePath = treePath;
    }

    /**
     * The factory creates the input; the path string is built only for the guarded debug message.
     */
    public ItemInput openItem(ScanItem item) throws IOException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Opening file input for {} from {}",
                item.getPath().getFullPath(File.separator), item.getPhysicalPath());
        }
        return inputFactory.createInput(item);
    }

    public LinkInput openLink(ScanNodeLink link) throws IOException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Opening link input for {} from {}",
                link.getPath().getFullPath(File.separator), link.getPhysicalPath());
        }

        return inputFactory.createInput(link);
    }

    /**
     * Hands the tree path given at construction to the manager to connect.
     */
    public void connectPath(ConnectionManager manager)
    {
        manager.connect(treePath);
    }

    /**
     * The stub decision comes entirely from the factory.
     */
    public StubResult getStub(ScanItem item) throws IOException
    {
        return inputFactory.getStub(item);
    }

    /**
     * Only the physical path reaches the factory, and its returned value is passed back unchanged.
     */
    public long stub(TreePath logicalPath,
        TreePath physicalPath,
        UUID accountId,
        long lastModified,
        Thumbprint thumbprint) throws IOException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Stubbing file '{}'", logicalPath.getFullPath(File.separator));
        }
        return inputFactory.stub(physicalPath.getFullPath(File.separator),
            accountId,
            lastModified,
            thumbprint);
    }

    /**
     * The returned rehydration input comes straight from the factory for the physical path string.
     */
    public ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath,
        TreePath physicalPath) throws IOException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Opening file '{}' for rehydration",
                logicalPath.getFullPath(File.separator));
        }
        return inputFactory.createItemRehydrationInput(physicalPath.getFullPath(File.separator));
    }

    /**
     * The answer comes from the factory's check on the physical path; the logical path is only
     * logged.
     */
    public boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) throws IOException
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Testing if file '{}' has been rehydrated",
                logicalPath.getFullPath(File.separator));
        }
        return inputFactory.isItemRehydrated(physicalPath.getFullPath(File.separator));
    }
}
