/*
 * Mounts the top-level subvolume of a btrfs device on one private scratch directory by running the
 * system mount and umount commands. A factory builds a mounter, which finds both commands and
 * creates the directory up front. mount returns a handle whose close unmounts, and the mounter's
 * own close deletes the directory. A flag shared by mounter and handle allows one mount at a time,
 * so the calls must go mount, handle close, then mounter close.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.Exec;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public interface BtrfsMounter extends AutoCloseable {
	public interface Factory {
    	BtrfsMounter getInstance() throws BtrfsException;
	}
	
	/**
	 * Each getInstance call builds a new mounter, so command lookup and directory creation happen
	 * per call and fail there as BtrfsException.
	 */
	public static Factory getFactory(SharedProgramDataDirectoryLocation pdLoc, FileService fileService) {
        return () -> new Impl(pdLoc, fileService);
    }
	
	public Mount mount(String deviceName, boolean readOnly) throws BtrfsException;
	
	public interface Mount extends AutoCloseable {
		public Path getMountPoint();
		
		@Override
		public void close() throws BtrfsException;
	}

	@Override
	public void close()  throws BtrfsException;
	
	static class Impl implements BtrfsMounter {
		
		private final FileService fileService;
		private final Path mount;
		private final Path umount;
		private final Path tempDir;
		/**
		 * Set only after the mount command returns normally and cleared only after umount does, so
		 * a failed command leaves it unchanged.
		 */
		private boolean mounted;
		
		private Impl(SharedProgramDataDirectoryLocation pdLoc, FileService fileService) throws BtrfsException {
			this.fileService = fileService;
			try {
				mount = Exec.findExecutable("mount");
			} catch (FileNotFoundException ex) {
				throw new BtrfsException("Cannot find mount command", ex);
			}
			try {
				umount = Exec.findExecutable("umount");
			} catch (FileNotFoundException ex) {
				throw new BtrfsException("Cannot find umount command", ex);
			}

			// Owner-only rwx------ permissions are requested for the scratch directory, which is
			// temp/btrfs under the shared program data directory.
			FileAttribute<Set<PosixFilePermission>> attrs = 
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
			tempDir = pdLoc.getSharedProgramDataDir().toPath().resolve("temp").resolve("btrfs");
			try {
				fileService.createDirectories(tempDir, attrs);
			} catch (IOException ex) {
				throw new BtrfsException("Cannot create temporary directory " + tempDir, ex);
			}
		}
		
		@Override
		public Mount mount(String deviceName, boolean readOnly) throws BtrfsException {
			// A second mount while one is open throws IllegalStateException, since every mount
			// reuses the same directory.
			Preconditions.checkState(!mounted, "A filesystem is already mounted");
			// subvolid=5 is the top-level subvolume
			String options = "subvolid=5";
			// readOnly true gives "ro,subvolid=5", false gives "subvolid=5".
			if (readOnly)
				options = "ro,"+ options;
			try {
				Exec.execute(mount, "-o", options, deviceName, tempDir.toString());
				mounted = true;
				return new MountImpl();
				
			}  catch (IOException | InterruptedException ex) {
				throw new BtrfsException("Cannot mount " + deviceName + " at " + tempDir, ex);
			}
		}

		@Override
		public void close() throws BtrfsException {
			// Refuses with IllegalStateException while a mount is still open, so the Mount must be
			// closed first.
			Preconditions.checkState(!mounted, "A filesystem is still mounted");
			try {
				fileService.delete(tempDir);
			} catch (IOException ex) {
				throw new BtrfsException("Cannot remove temporary directory " + tempDir, ex);
			}
		}
		
		class MountImpl implements Mount {

			@Override
			public Path getMountPoint() {
				// Each handle reports the same shared scratch directory.
				return tempDir;
			}

			@Override
			public void close() throws BtrfsException {
				// A second close throws IllegalStateException instead of running umount again.
				Preconditions.checkState(mounted, "No filesystem is mounted");
				try {
					Exec.execute(umount, tempDir.toString());
					mounted = false;
				} catch (IOException | InterruptedException ex) {
					throw new BtrfsException("Cannot unmount " + tempDir, ex);
				}
			}
			
		}
	}
}
