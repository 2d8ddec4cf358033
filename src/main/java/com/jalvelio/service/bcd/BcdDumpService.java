/*
 * Exports the Windows boot configuration data with bcdedit as one dump step and registers the
 * exported files for redirection. dump creates a fresh temporary directory and runs "bcdedit.exe
 * /export" into a BCD file there, polling every 100 ms for process exit or cancellation. On exit
 * code 0 it records the BCD and BCD.LOG paths in the FileRedirectTracker under their identifiers.
 * Shell, interrupt and I/O failures are logged and not thrown, and a BcdDump is returned unless
 * the dump was cancelled.
 */
package com.jalvelio.service.bcd;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.fsr.windows.WindowsFsrFeatureService;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BcdDumpService
implements DumpService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BcdDumpService.class);
    private final ShellFactory shellFactory;
    private final ThreadControl threadControl;
    private final TreePathFactory treePathFactory;
    private final WindowsFsrFeatureService fsrFeatureService;
    private final AccountSettingsManager accountSettingsManager;
    
    
    public BcdDumpService(ShellFactory shellFactory, ThreadControl threadControl, TreePathFactory treePathFactory, WindowsFsrFeatureService fsrFeatureService, AccountSettingsManager accountSettingsManager)
    {
        this.shellFactory = shellFactory;
        this.threadControl = threadControl;
        this.treePathFactory = treePathFactory;
        this.fsrFeatureService = fsrFeatureService;
        this.accountSettingsManager = accountSettingsManager;
    }

    public boolean isSupported()
    {
        return Platform.isWindows();
    }

    @Override
    public boolean isEnabled(SettingStore settingStore)
    {
        // The FSR feature is checked against the account manager's setting store, and the
        // settingStore argument is not consulted.
        return Platform.isWindows() && fsrFeatureService.isEnabled(accountSettingsManager.getSettingStore());
    }

    public boolean isReady(StringResource stringResource, SettingStore settingStore, IssueHandler issueHandler)
    {
        // Reports ready unconditionally, so no precondition is checked before dump runs.
        return true;
    }

    public Dump dump(StringResource strRes, SettingStore settingStore, StorageSystem storageSystem, CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler issueHandler, Set<MetaDataItem> metaProfileItemSet, BackupDate backupDate, Optional<BackupInfo> lastBackupInfo, Map<String, String> lastBackupProfileParameterValues, FileRedirectTracker fileRedirectTracker)
    {
        try
        {
            // A random UUID prefix gives each dump its own directory, so repeated dumps do not
            // overwrite each other's export.
            Path tmpDir = Files.createTempDirectory(UUID.randomUUID().toString());
            Path bcdBackupFile = tmpDir.resolve("BCD"); 
            // Only the BCD path is passed to bcdedit; the log path is used solely when registering
            // with the tracker.
            Path bcdLogFile = tmpDir.resolve("BCD.LOG");
            
            Process process = shellFactory.createShell(strRes.format("bcd.dump.log.prefix", new Object[0]))
                .exec(new String[] {"bcdedit.exe", "/export", bcdBackupFile.toAbsolutePath().toString()});

            
            // Polls instead of blocking on waitFor, so a cancellation is noticed within about 100
            // ms.
            while (process.isAlive()) 
            {
                if (cancellationToken.isCancelled())
                {
                    // After destroy, the loop waits until the process has actually exited before
                    // CancelledException is thrown, so no bcdedit process outlives the cancelled
                    // dump.
                    process.destroy();
                    while (process.isAlive())
                    {
                        threadControl.sleep(100);
                    }
                    LOGGER.error(strRes.getString("bcd.dump.cancelled"));
                    throw new CancelledException();
                }
                threadControl.sleep(100);
            }
            // A nonzero exit is only logged; no paths are registered, yet a BcdDump is still
            // returned.
            int exitCode = process.exitValue();
            if (exitCode != 0)
            {
                LOGGER.error(strRes.format("bcd.dump.completed.with.error.0", new Object[] {exitCode}));
            }
            else
            {
                // The identifiers BCD and BCD_LOG are the same ones BcdFileSelectionEditorService
                // tracks its selected files under, which links the exported copies to those
                // selections.
                fileRedirectTracker.addRedirectedPath(FileRedirectTracker.FileIdentifier.BCD, treePathFactory.parse(tmpDir.resolve(bcdBackupFile).toString()));
                fileRedirectTracker.addRedirectedPath(FileRedirectTracker.FileIdentifier.BCD_LOG, treePathFactory.parse(tmpDir.resolve(bcdLogFile).toString()));
            }
        }
        catch (ShellProcessInvocationException | InterruptedException | IOException e)
        {
            // Caught failures are logged with their cause and the method falls through to return a
            // BcdDump, so callers cannot tell a failed export from a successful one by the return
            // value.
            LOGGER.error(strRes.getString("bcd.dump.failed"), e);
        }
        return new BcdDump();
    }

    /**
     * Uses the same localized status key as BcdDump.status.
     */
    public String status(StringResource strRes)
    {
        return strRes.getString("bcd.dumping");
    }

}
