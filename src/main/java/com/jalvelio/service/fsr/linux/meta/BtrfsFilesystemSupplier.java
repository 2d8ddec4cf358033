/*
 * Builds a BtrfsFilesystem for each filesystem that btrfs filesystem show reports. A single
 * BtrfsMounter stays open for the whole loop. Each filesystem is mounted in turn, queried through
 * BtrfsCommand at that mount, and released before the next one. A failure for one filesystem is
 * logged and that filesystem is skipped, so the result holds only fully gathered filesystems.
 * getNoneInstance and an unavailable BtrfsCommand both yield an empty list.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.jalvelio.common.StringResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BtrfsFilesystemSupplier {

  List<BtrfsFilesystem> getBtrfsFilesystems();

  static BtrfsFilesystemSupplier getInstance(
      StringResource strRes,
      BtrfsCommand btrfsCommand,
      BtrfsMounter.Factory btrfsMounterFactory,
      BtrfsMountpointLocator btrfsMountpointLocator) {

    return new Impl(strRes, btrfsCommand, btrfsMounterFactory, btrfsMountpointLocator);
  }

  static BtrfsFilesystemSupplier getNoneInstance() {
    // A method reference works here because the interface has a single abstract method.
    return Collections::emptyList;
  }

/*--------------+
| Impl          |
+--------------*/

class Impl implements BtrfsFilesystemSupplier {

  private static final Logger log = LoggerFactory.getLogger(BtrfsFilesystemSupplier.class);

    /**
     * getSubvolumesById always adds this id, and getSubvolumes queries it at the mount point
     * itself when it is not listed.
     */
    private static final long TOP_LEVEL_SUBVOLUME_ID = 5;

    private final StringResource strRes;
    private final BtrfsCommand btrfsCommand;
    private final BtrfsMounter.Factory btrfsMounterFactory;
    private final BtrfsMountpointLocator btrfsMountpointLocator;

    public Impl(
        StringResource strRes,
        BtrfsCommand btrfsCommand,
        BtrfsMounter.Factory btrfsMounterFactory,
        BtrfsMountpointLocator btrfsMountpointLocator) {

      this.strRes = strRes;
      this.btrfsCommand = btrfsCommand;
      this.btrfsMounterFactory = btrfsMounterFactory;
      this.btrfsMountpointLocator = btrfsMountpointLocator;
    }

    @Override
    public List<BtrfsFilesystem> getBtrfsFilesystems() {
      // Needed because the None implementation throws from every command.
      if (!btrfsCommand.isAvailable()) {
        log.debug("btrfs not available");
        return Collections.emptyList();
      }
      log.info(strRes.getString("fsb.gathering.btrfs.filesystem.details"));
      List<BtrfsFilesystem> result = new ArrayList<>();
      // A BtrfsException reaching the outer catch can only come from obtaining or closing the
      // mounter; it is logged and whatever was gathered so far is returned.
      try (BtrfsMounter mounter = btrfsMounterFactory.getInstance()) {
        for (BtrfsCommand.Filesystem fs : getFilesystems()) {
          log.debug("Gathering btrfs information for filesystem {} on {}", fs.uuid, String.join(", ", fs.devices));

          boolean readOnly;
          try {
            // The mount is read-only only when a current mount point is found and marked
            // read-only; otherwise readOnly is false. A locator error skips this filesystem.
            readOnly = btrfsMountpointLocator
                .getMountPoint(fs.devices)
                .map (mp -> mp.readOnly)
                .orElse(false); 
          } catch (BtrfsException ex) {
            log.error(
                strRes.format(
                    "fsb.error.getting.mountpoint.for.btrfs.filesystem.0.on.device.1",
                    fs.uuid, String.join(", ", fs.devices)),
                ex);
            continue;
          }

          // Mounts the first listed device, and the Mount is closed whether the queries succeed or
          // fail. A BtrfsException from mounting or any query drops this filesystem, and the loop
          // moves on to the next.
          try (BtrfsMounter.Mount mountPoint = mounter.mount(fs.devices.get(0), readOnly)) {
            String mountPointStr = mountPoint.getMountPoint().toString();
            List<String> usage = btrfsCommand.filesystemUsage(mountPointStr);
            Map<String, String> properties = btrfsCommand.propertyGet(mountPointStr, BtrfsCommand.PropertyType.FILESYSTEM);
            String defaultSubvolume = btrfsCommand.subvolumeGetDefault(mountPointStr);
            List<BtrfsFilesystem.Subvolume> subvolumes = getSubvolumes(mountPointStr);

            // fs.meta, the raw filesystem show block, becomes the detail field.
            result.add(
                new BtrfsFilesystem(
                    fs.uuid, fs.label, fs.devices, fs.meta,
                    usage, properties, defaultSubvolume, subvolumes));

          } catch (BtrfsException ex) {
            log.error(
                strRes.format(
                    "fsb.error.getting.subvol.for.btrfs.filesystem.0.on.device.1",
                    fs.uuid, String.join(", ", fs.devices)),
                ex);
          }
        }
      } catch (BtrfsException ex) {
        log.error(strRes.getString("fsb.unable.to.list.btrfs.filesystems"), ex);
      }

      if (result.isEmpty()) {
        log.info(strRes.getString("fsb.no.btrfs.filesystems.found"));
      }

      return result;
    }

    /**
     * Errors from running or parsing are logged and give an empty list, which leads
     * getBtrfsFilesystems to log that nothing was found.
     */
    private List<BtrfsCommand.Filesystem> getFilesystems() {
      ArrayList<BtrfsCommand.Filesystem> filesystems = new ArrayList<>();

      try {

        List<String> output = btrfsCommand.filesystemShow();
        filesystems.addAll(btrfsCommand.parseFilesystems(output));

      } catch (BtrfsException ex) {
        log.error(strRes.getString("fsb.unable.to.list.btrfs.filesystems"), ex);
      }
      return filesystems;
    }

    /**
     * Yields one Subvolume per map entry, in ascending id order. Listed subvolumes are queried at
     * the mount point plus their path, and id 5 is queried at the mount point itself when it is
     * not listed. Any other unlisted id gets empty data. A BtrfsException from any query fails the
     * whole filesystem.
     */
    private List<BtrfsFilesystem.Subvolume> getSubvolumes(String mountPoint) throws BtrfsException {
      ArrayList<BtrfsFilesystem.Subvolume> vols = new ArrayList<>();

      // Get a map of subvolume details indexed by subvolume ID.
      TreeMap<Long, BtrfsCommand.Subvolume> subvolumesById = getSubvolumesById(mountPoint);

      for (Map.Entry<Long, BtrfsCommand.Subvolume> entry : subvolumesById.entrySet()) {
        Long id = entry.getKey();
        BtrfsCommand.Subvolume subvol = entry.getValue();
        log.debug("Gathering subvolume information for id {}", id);

        if (subvol != null) {
          // Example: mount point /tmp/m and path '<FS_TREE>/home' give /tmp/m/home.
          String subvolPath = mountPoint + "/" + subvol.path.replace("<FS_TREE>/", "");
          List<String> detail = showSubvolume(mountPoint, subvolPath);
          Map<String, String> properties = btrfsCommand.propertyGet(subvolPath, BtrfsCommand.PropertyType.SUBVOL);
          vols.add(new BtrfsFilesystem.Subvolume(detail, properties));

        } else if (id == TOP_LEVEL_SUBVOLUME_ID) {
          List<String> detail = showSubvolume(mountPoint, mountPoint);
          Map<String, String> properties = btrfsCommand.propertyGet(mountPoint, BtrfsCommand.PropertyType.SUBVOL);
          vols.add(new BtrfsFilesystem.Subvolume(detail, properties));

        } else {
          // The subvolume is referenced as a parent or top level but was not listed itself,
          // so it is added with empty detail and properties.
          log.warn(strRes.getString("fsb.unable.to.get.subvolume.details.of.btrfs.filesystem"));
          List<String> detail = Collections.emptyList();
          Map<String, String> properties = Collections.emptyMap();
          vols.add(new BtrfsFilesystem.Subvolume(detail, properties));
        }
      }
      return vols;
    }

    /**
     * Example with mount point /tmp/m: a first line '/tmp/m/home' becomes 'home', and '/tmp/m'
     * becomes '/'. Any other first line is kept as it is.
     */
    private List<String> showSubvolume(String mountPoint, String subvolPath) throws BtrfsException {
      List<String> detail = btrfsCommand.subvolumeShow(subvolPath);
      if (!detail.isEmpty()) {
        // The first line is the subvolume path; strip the mount point prefix from it.

        String pathLine = detail.get(0);
        if (pathLine.startsWith(mountPoint + "/")) {
          detail.set(0, pathLine.substring(mountPoint.length() + 1));
        } else if (pathLine.startsWith(mountPoint)) {
          detail.set(0, "/" + pathLine.substring(mountPoint.length()));
        }
      }
      return detail;
    }

    /**
     * Example: listed subvolumes 256 (parent 5, top level 5) and 257 (parent 256, top level 5)
     * give keys 5, 256 and 257, with only 5 mapped to null. putIfAbsent leaves real entries in
     * place, so only ids that are referenced but not listed end up null.
     */
    private TreeMap<Long, BtrfsCommand.Subvolume> getSubvolumesById(String mountPoint) throws BtrfsException {
      List<String> subvolumeList = btrfsCommand.subvolumeList(mountPoint);

      List<BtrfsCommand.Subvolume> subvolumes = btrfsCommand.parseSubvolumes(subvolumeList);

      // Create a map of subvolume details indexed by subvolume ID.
      TreeMap<Long, BtrfsCommand.Subvolume> subvolumesById = new TreeMap<>();
      subvolumes.forEach(s -> subvolumesById.put(s.id, s));

      // Also add the parent and top level IDs, which may not be listed themselves.
      subvolumes.forEach(s -> subvolumesById.putIfAbsent(s.parentId, null));
      subvolumes.forEach(s -> subvolumesById.putIfAbsent(s.topLevelId, null));

      // Always include the top level subvolume.
      subvolumesById.putIfAbsent(TOP_LEVEL_SUBVOLUME_ID, null);

      return subvolumesById;
    }
  }

} //~interface
