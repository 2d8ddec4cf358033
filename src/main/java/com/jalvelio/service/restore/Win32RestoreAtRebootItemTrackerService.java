/*
 * Records, on Windows, items restored to an interim path rather than their final path, and queues
 * them to be moved by the operating system at the next boot. The service hands out one PerRestore
 * per restore, which creates one PerMount per restore root and forwards queueing and closing to
 * each in creation order. A PerMount appends "sourceId|targetPath" lines to a list file in its
 * interim directory as items arrive. When queued, it closes the list, reads it back, turns each
 * line into a source/target pair, appends the pairs to the Session Manager's
 * PendingFileRenameOperations value and signals that a restart is required.
 */
package com.jalvelio.service.restore;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.scan.ItemOutputPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
@Conditional(WindowsCondition.class)
class Win32RestoreAtRebootItemTrackerService implements RestoreAtRebootItemTracker.PerApp
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32RestoreAtRebootItemTrackerService.class);
    private final StringResource strRes;
    private final WindowsRegistryService registryService;

    @Autowired
    public Win32RestoreAtRebootItemTrackerService(StringResource strRes, WindowsRegistryService registryService)
    {
        this.strRes = strRes;
        this.registryService = registryService;
    }

    @Override
    public RestoreAtRebootItemTracker.PerRestore create(IssueHandler issueHandler, RestoreAtRebootItemTracker.RestartRequiredToken token)
    {
        return new PerRestore(issueHandler, token);
    }

    class PerRestore implements RestoreAtRebootItemTracker.PerRestore
    {
        private final IssueHandler issueHandler;
        /**
         * Every mount created for this restore, in creation order, so queueing and closing reach
         * all of them.
         */
        private final List<PerMount> mounts;
        private final RestoreAtRebootItemTracker.RestartRequiredToken token;

        PerRestore(IssueHandler issueHandler, RestoreAtRebootItemTracker.RestartRequiredToken token)
        {
            this.issueHandler = issueHandler;
            this.token = token;
            this.mounts = Lists.newArrayList();
        }

        @Override
        public RestoreAtRebootItemTracker create(Path rootPath, RestoreAtRebootItemTracker.InterimPathFactory interimPathFactory)
        {
            PerMount mount = new PerMount(interimPathFactory, issueHandler, token);
            mounts.add(mount);
            return mount;
        }

        @Override
        public void queueItemsForRestore()
                throws IOException
        {
            // An IOException from one mount ends the loop, so later mounts are not queued; each
            // mount rewrites the registry value on its own.
            for (PerMount mount : mounts)
            {
                mount.queueItemsForRestore();
            }
        }

        @Override
        public void close()
        {
            // A mount's close reports writer failures as issues instead of throwing, and a mount
            // already closed by queueing returns at once because its writer is null.
            for (PerMount mount : mounts)
            {
                mount.close();
            }
        }
    }

    class PerMount implements RestoreAtRebootItemTracker, AutoCloseable
    {
        /**
         * Created inside the interim directory; the names it lists are resolved against that same
         * directory when read back.
         */
        private static final String OUTPUT_FILE = "restoreList.txt";
        /**
         * NT object-namespace prefix put before both paths of each pair, the form
         * PendingFileRenameOperations entries take.
         */
        private static final String REG_PREFIX = "\\??\\";
        private static final String SESSION_MANAGER_PATH = "SYSTEM\\CurrentControlSet\\Control\\Session Manager";
        private static final String PENDING_FILE_RENAME_KEY = "PendingFileRenameOperations";
        /**
         * Set to 1 before queuing so the boot-time renames may also replace protected system
         * files.
         */
        private static final String ALLOW_PROTECTED_RENAMES = "AllowProtectedRenames";
        private final RestoreAtRebootItemTracker.InterimPathFactory interimPathFactory;
        private final IssueHandler issueHandler;
        private final RestoreAtRebootItemTracker.RestartRequiredToken token;
        /**
         * Set only by close when a writer was open; once true, getWriter refuses to open a list.
         */
        private boolean closed = false;
        /**
         * Set together with dataPath on the first write; dataPath stays null for a mount that
         * never wrote, which lets queueing skip the registry.
         */
        private Path interimPath;
        private Path dataPath;
        private BufferedWriter writer;

        PerMount(RestoreAtRebootItemTracker.InterimPathFactory interimPathFactory, IssueHandler issueHandler, RestoreAtRebootItemTracker.RestartRequiredToken token)
        {
            this.interimPathFactory = interimPathFactory;
            this.issueHandler = issueHandler;
            this.token = token;
            this.writer = null;
        }

        /**
         * Opens the list on first use and reuses it afterwards; CREATE with APPEND keeps lines
         * already in an existing file instead of truncating it.
         */
        private BufferedWriter getWriter()
                throws IOException
        {
            // Throws IllegalStateException once closed, so items added after queueing fail rather
            // than go to a list that is not read again.
            Preconditions.checkState(!closed, "tracker closed");

            if(writer != null)
                return writer;

            interimPath = interimPathFactory.getInterimPath();
            dataPath = interimPath.resolve(OUTPUT_FILE);

            LOGGER.debug("Creating restore list '{}'", dataPath);
            writer = Files.newBufferedWriter(
                dataPath, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

            return writer;
        }

        @Override
        public synchronized void addItem(ItemOutputPath outputPath)
                throws IOException
        {
            // Equal interim and final tree paths mean the item is already in place, so nothing is
            // written and no list file is created for it.
            if(outputPath.getInterimTreePath().equals(outputPath.getFinalTreePath()))
                return;

            final BufferedWriter writer = getWriter();

            LOGGER.debug("Item '{}' will be restored at reboot ({})", outputPath.getFinalTreePath(), outputPath.getInterimTreePath());

            // Only the interim name is stored, because the reader resolves it against the interim
            // directory. For example, interim name a1 and final path C:\Data\x.db give the line
            // a1|C:\Data\x.db.
            String sourceId = outputPath.getInterimTreePath().getName();
            String targetPath = outputPath.getFinalTreePath().getFullPath(File.separator);

            writer.write(sourceId + "|" + targetPath);
            writer.newLine();
        }

        synchronized void queueItemsForRestore()
                throws IOException
        {
            // Closing first flushes buffered lines to disk before they are read back, and blocks
            // further additions.
            close();

            if(dataPath == null)
                return;

            LOGGER.debug("Queuing items for restore at reboot");

            List<String> items = new ArrayList<>();

            try (BufferedReader reader = Files.newBufferedReader(dataPath, StandardCharsets.UTF_8))
            {
                String line;

                while ((line = reader.readLine()) != null)
                    addItem(line, items);
            }

            queueItemsForMove(items);
        }

        // Each line "sourceId|targetPath" becomes a source/target pair; the "!" prefix on the target replaces an existing file
        private void addItem(String line, List<String> items)
        {
            // Splits at the first "|", so a "|" inside the target stays in the target;
            // a1|C:\Data\x.db with interim directory D:\tmp gives \??\D:\tmp\a1 and
            // !\??\C:\Data\x.db.
            int separator = line.indexOf("|");

            String sourceId = line.substring(0, separator);
            String targetPath = line.substring(separator + 1);

            items.add(REG_PREFIX + interimPath.resolve(sourceId).toString());
            items.add("!" + REG_PREFIX + targetPath);
        }

        // Windows performs the pending renames during the next boot
        private void queueItemsForMove(List<String> items)
        {
            // With no items the registry is left untouched and no restart is requested.
            if(items.isEmpty())
                return;

            enableProtectedRenames(registryService);

            List<String> allItems = new ArrayList<>();

            // Existing entries are kept ahead of the new pairs, so renames already pending still
            // run and source/target pairs stay aligned.
            if(registryService.valueExists(WindowsRegistryRoot.HKLM, SESSION_MANAGER_PATH, PENDING_FILE_RENAME_KEY))
            {
                String[] existingEntries = registryService.getStringArray(WindowsRegistryRoot.HKLM, SESSION_MANAGER_PATH, PENDING_FILE_RENAME_KEY);
                allItems.addAll(Arrays.asList(existingEntries));
            }

            allItems.addAll(items);

            // The whole value is replaced; the restart is requested only after this write returns.
            registryService.setStringArray(WindowsRegistryRoot.HKLM, SESSION_MANAGER_PATH, PENDING_FILE_RENAME_KEY, allItems.toArray(new String[0]));

            token.restartRequired();
        }

        private void enableProtectedRenames(WindowsRegistryService service)
        {
            service.setIntValue(WindowsRegistryRoot.HKLM, SESSION_MANAGER_PATH, ALLOW_PROTECTED_RENAMES, 1);
        }

        @Override
        public synchronized void close()
        {
            Closeable closeable = writer;

            // With no open writer, close returns without marking the mount closed.
            if(closeable == null)
                return;

            // State is cleared before closing, so a failed close still leaves the mount closed and
            // a second close does nothing; the failure becomes an error issue naming the list
            // path.
            closed = true;
            writer = null;

            try
            {
                closeable.close();
            }
            catch (IOException ex)
            {
                Issue.error("restore.at.reboot.could.not.close.restore.list.0", dataPath.toString()).log(issueHandler, strRes, LOGGER);
            }
        }
    }
}
