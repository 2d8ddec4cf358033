/*
 * Decides whether a Linux volume should be excluded: test returns true to exclude it. Filesystem
 * types in the built-in or the configured keep lists are never excluded. Otherwise a volume is
 * kept if its type is a fuse. type outside a fixed deny list, or if any of its devices has a name
 * containing a slash. Even then, a squashfs volume or a btrfs mount at /.snapshots is excluded.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class LinuxVolumeExclusionPredicate
    implements Predicate<Volume>
{
    private static final String[] INCLUDE_FILESYSTEMS = new String[] { "novfs", "nssadmin", "nsspool", "nssvol" };
    private static final String[] EXCLUDE_FUSE_FILESYSTEMS = { "fuse.lxcfs", "fuse.gvfsd-fuse", "fuse.onedriver", "fuse.jetbrains-toolkit" };
    private static final String[] EXCLUDE_FILESYSTEMS = { "squashfs" };

    /**
     * Arrays.asList gives a fixed-size view of the caller's array, and lookups in it use exact,
     * case-sensitive equality.
     */
    private final List<String> _includeFilesystems;
	
    public LinuxVolumeExclusionPredicate() {
        this( new String[0] );
    }

    public LinuxVolumeExclusionPredicate( String[] includeFilesystems )
    {
        _includeFilesystems = Arrays.asList( includeFilesystems );
    }
	
    @Override
    public boolean test( Volume volume )
    {
        // Lowercasing lets the constant lists match any letter case, but configured types only
        // match if they are written in lower case.
        String fsType = volume.getFileSystemType().orElse( "" ).toLowerCase();
        if( isWhitelistedFilesystemType( fsType ) ) {
            return false;
        }

        // Starts as kept only for a wanted fuse. type such as fuse.sshfs. Types on the deny list,
        // such as fuse.lxcfs, start as not kept.
        boolean include = isDesirableFuseFilesystem( fsType );

        // Filter out non-path devices such as "overlay"
        for( Device dev : volume.getDevices() ) {
            // A single slash-named device is enough to keep the volume. For example, ext4 on
            // /dev/sda1 is kept, while overlay on a device named overlay is excluded.
            include |= dev.getName().contains( "/" );
        }

        // Applied after the device check, so squashfs on /dev/loop0 is still excluded.
        include &= Arrays.stream( EXCLUDE_FILESYSTEMS ).noneMatch( fsType::equals );

        // Exclude SuSE btrfs snapshots
        include &= !isSuseBtrfsSnapshotsMount( volume );

        return !include;
    }

    private boolean isWhitelistedFilesystemType( String fsType )
    {
        return Arrays.asList( INCLUDE_FILESYSTEMS ).contains( fsType ) || _includeFilesystems.contains( fsType );
    }

    private boolean isDesirableFuseFilesystem( String fsType )
    {
        return fsType.startsWith( "fuse." ) && Arrays.stream( EXCLUDE_FUSE_FILESYSTEMS ).noneMatch( fsType::equals );
    }

    private boolean isSuseBtrfsSnapshotsMount( Volume volume )
    {
        // Unlike test, this compares the raw, not lowercased, type with btrfs, and it builds the
        // mount point path using the platform separator.
        return volume.getFileSystemType().map( fileSystemType -> "btrfs".equals( fileSystemType ) ).orElse( false ) &&
            volume.getMountPoints().stream().anyMatch( mp -> "/.snapshots".equals( mp.getTreePath().getDisplayPath( File.separator ) ) );
    }
}
