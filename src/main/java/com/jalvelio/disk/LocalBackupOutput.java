/*
 * Secondary backup output that writes to a local channel. Each mount output is a
 * DiskBackupMountOutput sharing the index path, channel and failure token, with an empty suffix.
 * When done runs, the layout file is copied from the index directory to the channel's location and
 * the volume is flushed. Opening, deleting and saving metadata do nothing here.
 */
package com.jalvelio.disk;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.layout.Layout;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public class LocalBackupOutput implements BackupOutput {

    private final Path indexOutputPath;
    private final Channel channel;
    private final FailureToken failureToken;
    private final String backupDateText;
    private final StorageSystem storageSystem;

    public LocalBackupOutput(Path indexOutputPath, Channel channel, FailureToken failureToken, String backupDateText, StorageSystem storageSystem) {
        this.indexOutputPath = indexOutputPath;
        this.channel = channel;
        this.failureToken = failureToken;
        this.backupDateText = backupDateText;
        this.storageSystem = storageSystem;
    }
    
    @Override
    public BackupMountOutput openMountOutput(TreePath mountPoint, UUID mountId) {
        return new DiskBackupMountOutput(mountId, indexOutputPath, channel, FileService.INSTANCE, "", failureToken);
    }
    
    @Override
    public void open(Layout layout) throws IOException {
    }

    @Override
    public void done(Layout layout) throws IOException {
        // Once the failure token is set, nothing is copied, so a failed backup leaves no layout
        // file at the channel location.
        if(failureToken.isFailed()) {
            return;
        }
        
        // The name is the backup date text followed by ".layout", resolved against the index
        // output directory.
        String layoutFileName = backupDateText + ".layout";
        Path layoutFileLocation = indexOutputPath.resolve(layoutFileName);        
        try {
            Path location = channel.getLocation();
            // Without a replace option, Files.copy fails if a file of that name already exists at
            // the target.
            Files.copy(layoutFileLocation, location.resolve(layoutFileName));            

            storageSystem.flushVolume(location);
        } catch (IOException ex) {
            // A critical channel rethrows the error; otherwise the failure is recorded on the
            // token and done returns normally.
            if(channel.isCritical()) {
                throw ex;
            } else {
                failureToken.fail(ex);
            }            
        }        
    }
    
    @Override
    public void delete() throws IOException {
    }
    
    @Override
    public Path getMetaPath() {
        throw new IllegalStateException("The meta path for secondary backup outputs should not be queried");
    }

    @Override
    public void saveMeta(TreePath path, byte[] content) throws IOException {
    }
}
