/*
 * Runs the lsblk executable and turns its key="value" output into a BlockDeviceModel.
 * getBlockDeviceModel asks for every column in fieldNames, parses each output line with
 * DeviceParser into a field map and builds one BlockDevice per non-empty map. If lsblk exits with
 * 1 and reports an unknown column, that column is removed from fieldNames and the whole call is
 * repeated, so fieldNames is state shared by all calls on one instance. Lines that fail to parse
 * or to become a BlockDevice are logged and dropped instead of failing the run.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.Exec;
import com.jalvelio.service.fsr.linux.meta.BlockDeviceModel;
import com.google.common.collect.Lists;
import com.talrotro.shared.util.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List the block devices available to the system.
 */

public class Lsblk {
  public static final String EXECUTABLE_NAME = "lsblk";

  private static final Logger LOGGER = LoggerFactory.getLogger(Lsblk.class);

  private final StringResource stringResource;
  private final Path lsblk;
  /**
   * Column list passed to --output; it shrinks as unknown columns are removed on retry, and the
   * removal stays for later calls.
   */
  private final List<String> fieldNames;

  private Lsblk(StringResource stringResource, Path lsblk) {
    this.stringResource = stringResource;
    this.lsblk = lsblk;
    this.fieldNames = BlockDeviceModel.getFieldNames();
  }

  /**
   * The only way to get an instance; the executable path is resolved once here and reused for
   * every run.
   */
  public static Lsblk findExecutable(StringResource stringResource) throws FileNotFoundException {
    return new Lsblk(stringResource, Exec.findExecutable(EXECUTABLE_NAME));
  }

  private Optional<BlockDeviceModel.BlockDevice> createDeviceFromFields(Map<String,String> fields) {
    // An empty map comes from a blank line or one whose first pair failed to parse, and it yields
    // no device.
    if(!fields.isEmpty()) {
      try {
        return Optional.of(new BlockDeviceModel.BlockDevice(fields));
      } catch (Exception e) {
        String error = stringResource.getString("fsb.linux.lsblk.could.not.create.blockdevice");
        LOGGER.error(error, e);
      }
    }
    return Optional.empty();
  }

  private BlockDeviceModel getBlockDeviceModelAfterProcessError(Exec.ProcessException processException) throws IOException, InterruptedException {
    // Without a process result there is no exit code or stderr to inspect, so the original
    // exception is rethrown.
    if(!processException.getResult().isPresent()) {
      throw processException;
    }

    int exitCode = processException.getResult().get().exitCode;
    String stderr = processException.getResult().get().stderr;
    if(exitCode == 1 && stderr.contains("unknown column")) {
      // The column names follow the last colon in stderr; e.g. stderr ending in ": FOO,BAR" yields
      // "FOO,BAR", and FOO is removed before retrying.
      int colonIndex = stderr.lastIndexOf(":");
      String unknownColumns = stderr.substring(colonIndex + 1).trim();
      LOGGER.debug("Trying lsblk again without unknown columns {}", unknownColumns);
      // Drop the first reported column; the retry reports any remaining ones
      Iterator<String> unknownFields = StringUtil.split(unknownColumns, ',').iterator();
      if (unknownFields.hasNext()) {
        String unknownField = unknownFields.next();
        fieldNames.remove(unknownField);
      }
      // Recursive retry with the reduced column list; a further unknown column comes back through
      // this method again.
      return getBlockDeviceModel();
    }

    throw processException;
  }

  public BlockDeviceModel getBlockDeviceModel() throws IOException, InterruptedException{
    List<BlockDeviceModel.BlockDevice> devices = Lists.newArrayList();
    try {
      // --pairs gives key="value" output, --bytes gives sizes as plain byte counts and --paths
      // gives full device paths; the LinkedHashSet keeps output order but merges identical lines
      // into one device.
      Set<String> deviceList = Exec.execute(lsblk,
              new String[]{"--bytes", "--pairs", "--paths", "--output", String.join(",", fieldNames)},
              lines -> lines.collect(Collectors.toCollection(LinkedHashSet::new)));
      for (String device : deviceList) {
        Map<String,String> fields = parseDevice(device);
        createDeviceFromFields(fields).ifPresent(devices::add);
      }

    } catch (Exec.ProcessException ex) {
      return getBlockDeviceModelAfterProcessError(ex);
    }

    return new BlockDeviceModel(devices);
  }

  private Map<String, String> parseDevice(String device) {
    return new DeviceParser(stringResource).parseDevice(device);
  }

  static class DeviceParser {
    private final StringResource stringResource;

    DeviceParser(StringResource stringResource) {
      this.stringResource = stringResource;
    }

    Map<String,String> parseDevice(String device) {
      device = device.trim();
      // TreeMap keeps keys sorted, and a repeated key keeps its last value.
      Map<String, String> fields = new TreeMap<>();

      try {
        int start = 0;
        // Each pass reads one pair: the key runs up to the next '=', and the value lies between
        // the next two double quotes; e.g. NAME="/dev/sda" TYPE="disk" gives NAME -> /dev/sda and
        // TYPE -> disk.
        while (start < device.length()) {
          int equals = device.indexOf('=', start);
          if (equals == -1) {
            throw createError('=', start);
          }

          String key = device.substring(start, equals).trim();

          int open = device.indexOf('\"', equals + 1);
          if (open == -1) {
            throw createError('\"', equals + 1);
          }

          int close = device.indexOf('\"', open + 1);
          if (close == -1) {
            throw createError('\"', open + 1);
          }

          String value = unescape(device.substring(open + 1, close));
          fields.put(key, value);
          start = close + 1;
        }
      } catch (Exception ex) {
        // On a malformed pair, the pairs parsed before it are still returned, so a partial map can
        // reach createDeviceFromFields.
        String errMsg = stringResource.format("fsb.linux.lsblk.parse.error.in.line.0", device);
        LOGGER.error(errMsg, ex);
      }

      return fields;
    }

    // Replaces escape characters "\xhh", where hh is the ASCII character in hex, with the ASCII character.
    static String unescape(String s) {
      int start = 0;
      int bs = s.indexOf('\\', start);
      // The bound bs < length - 3 makes sure all four characters of \xhh fit; e.g. "a\x20b" has
      // its backslash at 1 < 3 and becomes "a b", while a trailing incomplete escape is left as
      // is.
      while (bs != -1 && bs < s.length() - 3) {
        // Check for \x escape
        if (s.charAt(bs + 1) == 'x') {
          // Parse the hex ASCII value
          String hex = s.substring(bs + 2, bs + 4);
          // Non-hex digits throw NumberFormatException, which parseDevice catches and logs.
          int value = Integer.parseInt(hex, 16);

          // Replace "\xhh" with the ASCII character
          s = s.substring(0, bs) + (char) value + s.substring(bs + 4);
        }
        // Searching from bs + 1 steps past the character just inserted, so a decoded backslash is
        // not taken as the start of another escape.
        start = bs + 1;
        bs = s.indexOf('\\', start);
      }

      return s;
    }

    private RuntimeException createError(char missingToken, int deviceStringPosition) {
      return new RuntimeException(stringResource.format("fsb.linux.lsblk.parse.error.could.not.find.0.from.1",
          missingToken, deviceStringPosition));
    }
  }
}
