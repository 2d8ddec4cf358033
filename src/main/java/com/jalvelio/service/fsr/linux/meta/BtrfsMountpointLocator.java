/*
 * Finds where, if anywhere, a btrfs filesystem built from the given devices is mounted, by parsing
 * the process mountinfo table. The static factory gives a locator that reads /proc/self/mountinfo,
 * and a package-level constructor takes a stream supplier instead. The answer is a MountPoint
 * holding the path and whether the mount is read-only, compared by both values.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.google.common.annotations.VisibleForTesting;
import com.talrotro.shared.linux.mount.MountInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BtrfsMountpointLocator {

    public Optional<MountPoint> getMountPoint(List<String> deviceNames) throws BtrfsException;

	public static BtrfsMountpointLocator getInstance() {
    	return new Impl();
	}
    
    public static class MountPoint {
    	final String path;
    	final boolean readOnly;
		MountPoint(String path, boolean readOnly) {
			this.path = path;
			this.readOnly = readOnly;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			MountPoint that = (MountPoint)obj;
			return (this.readOnly == that.readOnly) &&
					Objects.equals(this.path, that.path);
		}
    	@Override
    	public int hashCode() {
    		return Objects.hash(path, readOnly);
    	}
    }
    
    static class Impl implements BtrfsMountpointLocator {
    	
    	private static final Logger log = LoggerFactory.getLogger(Impl.class);
    	
    	/**
    	 * Null selects the real /proc/self/mountinfo. Otherwise the supplier's stream is used, and
    	 * getMountPoint closes it just as it closes the file.
    	 */
    	private final Supplier<InputStream> mountInfoSupplier;
    	
    	Impl() {
    		this(null);
    	}
    	
    	@VisibleForTesting
    	Impl(Supplier<InputStream> mountInfoSupplier) {
    		this.mountInfoSupplier = mountInfoSupplier;
    	}
    	
    	/*
    	 * Parse "/proc/self/mountinfo" to find out whether a btrfs filesystem
    	 * composed of a set of devices is mounted and return its mountpoint if
    	 * found.
    	 */
    	@Override
		public Optional<MountPoint> getMountPoint(List<String> deviceNames) throws BtrfsException {
			try (InputStream in = getMountInfoStream();) {
				List<MountInfo.Entry> mounts = MountInfo.parse(in);
				// Entries are scanned in table order, and the first btrfs entry whose mount source
				// equals any listed device wins. E.g. for ["/dev/sda2", "/dev/sdb2"], an entry of
				// type btrfs from /dev/sdb2 mounted on /data returns /data. An empty device list
				// never matches and gives an empty Optional.
				for (MountInfo.Entry entry : mounts) {
					for (String deviceName: deviceNames) {
						if ("btrfs".equals(entry.getFsType()) && entry.getMountSource().equals(deviceName)) {
							boolean readOnly = entry.getOptions().contains("ro");
							if (log.isDebugEnabled())
								log.debug("btrfs filesystem on devices {} is mounted{} at {}",
									String.join(", ", deviceNames), (readOnly) ? " readonly" : "", entry.getMountPoint());
							return Optional.of(new MountPoint(entry.getMountPoint(), readOnly));
						}
					}
				}
			if (log.isDebugEnabled())
				log.debug("btrfs filesystem on devices {} is not mounted", String.join(", ", deviceNames));
			return Optional.empty();
			} catch (IOException ex) {
				// An IOException from opening or reading the table, including
				// FileNotFoundException, is wrapped in BtrfsException.
				throw new BtrfsException("Error enumerating mounts", ex);
			}
		}
		
		private InputStream getMountInfoStream() throws FileNotFoundException {
			return (null == mountInfoSupplier) ?
					new FileInputStream("/proc/self/mountinfo") :
					mountInfoSupplier.get();
		}
    }
}
