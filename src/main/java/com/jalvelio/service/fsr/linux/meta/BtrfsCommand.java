/*
 * Wraps the btrfs command-line tool. getInstance looks for a btrfs executable and returns Impl,
 * which runs subcommands through Exec and hands back their output lines, or returns None when no
 * executable is found. None reports isAvailable as false, and all its other methods throw
 * UnsupportedOperationException. Callers run a command such as filesystemShow or subvolumeList,
 * then pass its lines to the matching parse method to get Filesystem or Subvolume values. Process
 * failures and interruptions are rethrown as BtrfsException, so callers handle one checked
 * exception type.
 */
package com.jalvelio.service.fsr.linux.meta;

import com.jalvelio.common.system.Exec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface BtrfsCommand {

    /**
     * Kind of object a property query targets; typeToString maps each constant to the single
     * letter passed after -t.
     */
    enum PropertyType {
        FILESYSTEM,
        SUBVOL,
        INODE,
        DEVICE,
    }

    boolean isAvailable();

    List<String> filesystemShow() throws BtrfsException;

    List<String> filesystemUsage(String mountPoint) throws BtrfsException;

    Map<String, String> propertyGet(String object, PropertyType type) throws BtrfsException;

    String subvolumeGetDefault(String mountPoint) throws BtrfsException;

    List<String> subvolumeList(String mountPoint) throws BtrfsException;

    List<String> subvolumeShow(String subvolPath) throws BtrfsException;

    List<Filesystem> parseFilesystems(List<String> output) throws BtrfsException;

    List<Subvolume> parseSubvolumes(List<String> output) throws BtrfsException;

    /**
     * The version is read as soon as the executable is found, so a btrfs binary whose version
     * output cannot be parsed makes this method throw instead of falling back to None.
     */
    static BtrfsCommand getInstance() throws BtrfsException {
        Optional<Path> btrfs = Exec.findOptionalExecutable("btrfs");
        if (btrfs.isPresent()) {
            int[] version = getVersion(btrfs.get());
            return new Impl(btrfs.get(), version);
        }
        return new None();
    }

    /**
     * Gives the unavailable implementation without looking for an executable.
     */
    static BtrfsCommand getNoneInstance() {
        return new None();
    }

    /**
     * Runs 'btrfs version' and reads only the first output line. Example: 'btrfs-progs v6.2+git'
     * loses the prefix and the '+git' suffix, leaving '6.2', which splits on dots into {6, 2}.
     * Empty output or a first line without the prefix ends in BtrfsException.
     */
    private static int[] getVersion(Path btrfs) throws BtrfsException {
        try {
            List<String> lines = Exec.execute(btrfs, "version");
            if (!lines.isEmpty()) {
                String line = lines.get(0);

                // E.g. "btrfs-progs v6.2"
                String key = "btrfs-progs v";
                if (line.startsWith(key)) {
                    String v = line.substring(key.length()).trim();

                    // Drop any build suffix starting at '+'
                    int plus = v.indexOf('+');
                    if (plus >= 0) {
                        v = v.substring(0, plus);
                    }

                    String[] fields = v.split("\\.");
                    int[] version = new int[fields.length];
                    for (int i = 0; i < fields.length; i ++) {
                        version[i] = Integer.parseInt(fields[i]);
                    }
                    return version;
                }
            }
            throw new BtrfsException("Error getting btrfs version - version not found");

        } catch (Exec.ProcessException | InterruptedException | NumberFormatException ex) {
            throw new BtrfsException("Error getting btrfs version", ex);
        }
    }

/*--------------+
| Sub Class Impl|
+--------------*/

class Impl implements BtrfsCommand {

    private final Path btrfs;
    /**
     * Copied in the constructor, so later changes to the caller's array do not reach this
     * instance.
     */
    private final int[] version;

    public Impl(Path btrfs, int[] version) {
        this.btrfs = btrfs;
        this.version = Arrays.copyOf(version, version.length);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Raw lines meant as input to parseFilesystems.
     */
    @Override
    public List<String> filesystemShow() throws BtrfsException {
        try {
            return Exec.execute(btrfs, "filesystem", "show", "--raw");
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException("Error getting btrfs filesystems", ex);
        }
    }

    @Override
    public List<String> filesystemUsage(String mountPoint) throws BtrfsException {
        try {
            return Exec.execute(
                btrfs, "filesystem", "usage", "--raw", mountPoint);
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException("Error getting btrfs filesystem usage for " + mountPoint, ex);
        }
    }

    /**
     * Each output line is split at its first '=', so 'label=data' becomes label -> data, and a
     * value that itself contains '=' keeps everything after the first one. A line with no '='
     * throws RuntimeException from the lambda. A repeated key makes Collectors.toMap throw
     * IllegalStateException.
     */
    @Override
    public Map<String, String> propertyGet(String object, BtrfsCommand.PropertyType type) throws BtrfsException {
        try {
            Function<String, String> getKey = l -> {
                int eq = l.indexOf("=");
                if (eq < 0) {
                    throw new RuntimeException("Invalid property: " + l);
                }
                return l.substring(0, eq);
            };
            Function<String, String> getValue = l -> {
                int eq = l.indexOf("=");
                if (eq < 0) {
                    throw new RuntimeException("Invalid property: " + l);
                }
                return l.substring(eq + 1);
            };
            return Exec.execute(btrfs, "property", "get", "-t", typeToString(type), object).stream()
                .collect(Collectors.toMap(getKey, getValue));
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException(
                "Error getting btrfs " + type.name().toLowerCase() + " properties for " + object, ex);
        }
    }

    /**
     * Returns only the first output line, unparsed. Empty output is an error rather than a null
     * result.
     */
    @Override
    public String subvolumeGetDefault(String mountPoint) throws BtrfsException {
        try {
            List<String> output = Exec.execute(btrfs, "subvolume", "get-default", mountPoint);
            if (output.isEmpty()) {
                throw new BtrfsException("No output from 'btrfs subvolume get-default " + mountPoint + "'");
            }
            return output.get(0);
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException("Error getting default subvolume of btrfs filesystem for " + mountPoint, ex);
        }
    }

    /**
     * parseSubvolumes needs ID, parent, top level and path on each of these lines, and the
     * supplier strips a '<FS_TREE>/' prefix from the paths.
     */
    @Override
    public List<String> subvolumeList(String mountPoint) throws BtrfsException {
        try {
            return Exec.execute(btrfs, "subvolume", "list", "-ap", mountPoint);
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException("Error listing subvolumes of btrfs filesystem for " + mountPoint, ex);
        }
    }

    @Override
    public List<String> subvolumeShow(String subvolPath) throws BtrfsException {
        try {
            return Exec.execute(btrfs, "subvolume", "show", subvolPath);
        } catch (Exec.ProcessException | InterruptedException ex) {
            throw new BtrfsException("Error showing btrfs subvolume at " + subvolPath, ex);
        }
    }

    /**
     * Splits the output into blocks, each starting at a line that begins with 'Label: ' after
     * trimming. A block is added to the result when the next Label line arrives or the input ends.
     * Lines before the first Label line are dropped, and empty input gives an empty list.
     */
    @Override
    public List<com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Filesystem> parseFilesystems(List<String> output)
        throws BtrfsException {

        List<com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Filesystem> result = new ArrayList<>();
        String labelKey = "Label: ";
        String uuidKey = "uuid: ";
        String devidKey = "devid ";
        String pathKey = "path ";
        int labelLen = labelKey.length();
        int uuidLen = uuidKey.length();
        int pathLen = pathKey.length();
        String label = null;
        String uuid = null;
        List<String> meta = new ArrayList<>();
        List<String> devices = new ArrayList<>();
        for (String line : output) {
            String trimmedLine = line.trim();
            if (trimmedLine.isEmpty()) {
                continue;
            }

            // uuid stays null until the first Label line, so nothing is added before a block has
            // started.
            if (trimmedLine.startsWith(labelKey)) {
                if (uuid != null) {
                    result.add(new com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Filesystem(label, uuid, devices, meta));
                }
                int uuidIdx = trimmedLine.indexOf(uuidKey);
                if (uuidIdx < 0) {
                    throw new BtrfsException("Unable to find uuid for filesystem: " + trimmedLine);
                }
                // Example: "Label: 'data'  uuid: 1234" gives label data, with the substring
                // cutting off the quotes, and uuid 1234. The word none, in any letter case, yields
                // a null label.
                label = trimmedLine.substring(labelLen, uuidIdx).trim();
                if (label.equalsIgnoreCase("none")) {
                    label = null;
                } else {
                    label = label.substring(1, label.length() - 1);
                }
                uuid = trimmedLine.substring(uuidIdx + uuidLen).trim();
                // Fresh lists for each block, because the previous lists now belong to the
                // Filesystem just added.
                meta = new ArrayList<>();
                devices = new ArrayList<>();
            }

            // Example: 'devid 1 size 10 used 5 path /dev/sda' adds /dev/sda. A devid line without
            // 'path ' adds nothing.
            if (trimmedLine.startsWith(devidKey)) {
                int pathIdx = trimmedLine.indexOf(pathKey);
                if (pathIdx >= 0) {
                    String device = trimmedLine.substring(pathIdx + pathLen).trim();
                    devices.add(device);
                }
            }

            // Every non-blank line goes into meta with its original indentation, including the
            // Label and devid lines.
            meta.add(line);
        }

        if (uuid != null) {
            result.add(new com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Filesystem(label, uuid, devices, meta));
        }

        return result;
    }

    /**
     * Builds one Subvolume per line. Example: 'ID 257 gen 9 parent 5 top level 5 path
     * <FS_TREE>/home' gives id 257, parent 5, top level 5 and path <FS_TREE>/home. A missing or
     * non-numeric number aborts the whole parse with BtrfsException, while a missing path is left
     * null.
     */
    @Override
    public List<com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Subvolume> parseSubvolumes(List<String> output)
        throws BtrfsException {

        List<com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Subvolume> result = new ArrayList<>();
        for (String line : output) {
            long id = getLongValueForKey(line, "ID");
            long parentId = getLongValueForKey(line, "parent");
            long topLevelId = getLongValueForKey(line, "top level");
            String path = getValueForKey(line, "path");
            result.add(new com.jalvelio.service.fsr.linux.meta.BtrfsCommand.Subvolume(id, parentId, topLevelId, path));
        }
        return result;
    }

    /**
     * Same lookup as getValueForKey, but the value must be present and parse as a long.
     */
    private long getLongValueForKey(String line, String key) throws BtrfsException {
        String value = getValueForKey(line, key);
        if (value == null) {
            throw new BtrfsException("Missing value for key '" + key + "' in line '" + line + "'");
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new BtrfsException(
                "Invalid subvolume id '" + value + "' for key '" + key + "' in line '" + line + "'",
                ex);
        }
    }

    /**
     * Finds the first occurrence of the key followed by a space and returns the text up to the
     * next space or the end of the line. Example: 'top level 5 path x' with key 'top level' yields
     * 5. Returns null when the key is absent.
     */
    private String getValueForKey(String line, String key) {
        int i = line.indexOf(key + " ");
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 1;
        int end = line.indexOf(' ', start);
        if (end < 0) {
            end = line.length();
        }
        return line.substring(start, end);
    }

    /**
     * The default branch is reached only if a PropertyType constant has no case here.
     */
    private static String typeToString(BtrfsCommand.PropertyType type) {
        String typeOpt;
        switch (type) {
            case FILESYSTEM:
                typeOpt = "f";
                break;
            case SUBVOL:
                typeOpt = "s";
                break;
            case INODE:
                typeOpt = "i";
                break;
            case DEVICE:
                typeOpt = "d";
                break;
            default:
                throw new AssertionError("Unimplemented PropertyType: " + type);
        }
        return typeOpt;
    }
}

/*------------------+
|Supporting Classes |
+------------------*/


class Filesystem {
    /**
     * One parsed block of filesystem show output: label is null when the output said none, devices
     * holds the paths from devid lines, and meta holds the block's raw lines.
     */
    final String label;
    final String uuid;
    final List<String> devices;
    final List<String> meta;

    Filesystem(String label, String uuid, List<String> devices, List<String> meta) {
        this.label = label;
        this.uuid = uuid;
        this.devices = devices;
        this.meta = meta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Filesystem that = (Filesystem) o;

        return Objects.equals(label, that.label)
            && Objects.equals(uuid, that.uuid)
            && Objects.equals(devices, that.devices)
            && Objects.equals(meta, that.meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, uuid, devices, meta);
    }

    @Override
    public String toString() {
        return "Filesystem{"
                + "label='" + label + '\''
                + ", uuid='" + uuid + '\''
                + ", devices=" + devices
                + ", meta=" + meta
                + '}';
    }
}

/**
 * Values read from one subvolume list line; path keeps any '<FS_TREE>/' prefix.
 */
class Subvolume {
    final long id;
    final long parentId;
    final long topLevelId;
    final String path;

    Subvolume(long id, long parentId, long topLevelId, String path) {
        this.id = id;
        this.parentId = parentId;
        this.topLevelId = topLevelId;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Subvolume subvolume = (Subvolume) o;

        return id == subvolume.id
            && parentId == subvolume.parentId
            && topLevelId == subvolume.topLevelId
            && Objects.equals(path, subvolume.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, topLevelId, path);
    }

    @Override
    public String toString() {
        return "Subvolume{"
                + "id=" + id
                + ", parentId=" + parentId
                + ", topLevelId=" + topLevelId
                + ", path='" + path + '\''
                + '}';
    }
}

/*--------------+
| Sub Class None|
+--------------*/

class None implements BtrfsCommand {

    /**
     * Callers check this first, since every other method here throws
     * UnsupportedOperationException, the parse methods included.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public List<String> filesystemShow() {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public List<String> filesystemUsage(String target) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public Map<String, String> propertyGet(String target, BtrfsCommand.PropertyType type) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public String subvolumeGetDefault(String mountPoint) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public List<String> subvolumeList(String mountPoint) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public List<String> subvolumeShow(String subvolPath) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public List<Filesystem> parseFilesystems(List<String> output) {
        throw new UnsupportedOperationException("btrfs not installed");
    }

    @Override
    public List<Subvolume> parseSubvolumes(List<String> output) {
        throw new UnsupportedOperationException("btrfs not installed");
    }
}

} //~interface
