/*
 * Runs the LVM command-line tools through a ShellProcessor to list logical volumes, create and
 * remove snapshots, and check whether LVM is present. Each public method builds an argument array
 * in a private helper and passes it with shellKey to the processor. It then reads the output as a
 * stream of lines: listing turns each line into an LvmVolume, while create and remove only log
 * them. Shell failures are logged and rethrown as LvmException with a resource-bundle message. The
 * installed check caches its answer in an AtomicReference that a timer clears.
 */
package com.talrotro.volsnaps.lvm.implementations.shell;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.common.shell.ShellProcessor;
import com.google.common.base.Strings;
import com.talrotro.shared.linux.system.DeviceNumber;
import com.talrotro.volsnaps.lvm.models.LogicalVolumeAttributes;
import com.talrotro.volsnaps.lvm.models.LvmVolume;
import com.talrotro.volsnaps.lvm.services.LvmFunctions;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShellLvmFunctions implements LvmFunctions {
  private static final Logger LOGGER = LoggerFactory.getLogger(ShellLvmFunctions.class);
  /** Checking if lvm is installed involves launching an external process so this should be cached for some time. */
  private static final short RESET_CHECK_INSTALL = 15;

  /**
   * Joins the fields in lvs output, and lvmVolume splits on it, so both must use the same string.
   * It is passed to split as a regex, which works because slashes are not special characters.
   */
  private final String SEPARATOR = "////";
  private final String SIZE_UNIT = "B";

  private final ShellProcessor shellProcessor;
  private final StringResource strRes;
  /**
   * Read once at construction from the resource key. It is sent as the first argument of every
   * process call and used as the prefix of logged output lines.
   */
  private final String shellKey;
  /**
   * A null value means there is no cached answer; isInstalled fills it and a scheduled task resets
   * it to null.
   */
  private AtomicReference<Boolean> installed = new AtomicReference<>(null);

  @Autowired
  ShellLvmFunctions(
      final ShellProcessor shellProcessor,
      final StringResource strRes) {
    this.shellProcessor = shellProcessor;
    this.strRes = strRes;
    this.shellKey = strRes.getString("lvm.shell.prefix");
  }

  @Override
  public Collection<LvmVolume> getVolumes() throws LvmException {
    try (final Stream<String> lines =
        shellProcessor.process(shellKey, getLvmVolumeInfo()).lines()) {
      // Each output line becomes one LvmVolume; a line that fails to parse aborts the whole list
      // through the catch below.
      return lines.map(this::lvmVolume).collect(Collectors.toList());
    } catch (final Exception e) {
      final String msg = strRes.getString("lvm.volume.info.error");
      LOGGER.error(msg, e);
      throw new LvmFunctions.LvmException(msg);
    }
  }

  @Override
  public void createSnapshot(final long size, final String snapshotName, final String path) throws LvmException {
    try (final Stream<String> lines =
        shellProcessor.process(shellKey, createLvmSnapshot(size, snapshotName, path)).lines()) {
      lines.forEach(line -> {
        LOGGER.info(MessageFormat.format("{0} {1}", shellKey, line));
      });
    } catch (final Exception e) {
      final String msg = strRes.format("lvm.snapshot.creation.error.0", path);
      LOGGER.error(msg, e);
      throw new LvmException(msg);
    }
  }

  @Override
  public void removeSnapshot(final String path) throws LvmException {
    try (final Stream<String> lines =
        shellProcessor.process(shellKey, removeLvmSnapshot(path)).lines()) {
      lines.forEach(line -> {
        LOGGER.info(MessageFormat.format("{0} {1}", shellKey, line));
      });
    } catch (final Exception e) {
      final String msg = strRes.format("lvm.snapshot.removal.error.0", path);
      LOGGER.error(msg, e);
      throw new LvmException(msg);
    }
  }

  @Override
  public boolean isInstalled() {
    final Boolean cachedValue = installed.get();
    if (cachedValue != null) {
      return cachedValue;
    } else {
      final boolean isInstalled = checkInstalled();
      installed.set(isInstalled);
      final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
      // Clears the cache after RESET_CHECK_INSTALL minutes so the next call runs the check again.
      // Calling shutdown right after still lets this delayed task run, and lets its thread end
      // afterwards.
      scheduler.schedule(() -> { installed.set(null); }, RESET_CHECK_INSTALL, TimeUnit.MINUTES);
      scheduler.shutdown();
      return isInstalled;
    }
  }

  private boolean checkInstalled() {
    try (final Stream<String> lines = shellProcessor.process(shellKey, version()).lines()) {
      lines.forEach(LOGGER::debug);
      return true;
    } catch (final ShellProcessor.ShellProcessException ex) {
      // A failure whose cause is ShellProcessInvocationException is logged at debug; any other
      // ShellProcessException is logged as an error. Both count as not installed.
      if (ex.getCause() instanceof ShellProcessInvocationException) {
        LOGGER.debug(strRes.getString("lvm.installed.error"), ex);
      } else {
        LOGGER.error(strRes.getString("lvm.installed.error"), ex);
      }
      return false;
    }
  }

  private LvmVolume lvmVolume(final String info) {
    // Limit 8 keeps a trailing empty data_percent as split[7] instead of dropping it. E.g.
    // "lv0////1024B////253////3/////dev/vg/lv0////vg////-wi-a-----////" gives size 1024, device
    // 253:3 and dataPercent null.
    final String[] split = info.trim().split(SEPARATOR, 8);
    final String dataPercent = Strings.emptyToNull(split[7]);
    return new LvmVolume(
        split[0],
        Long.parseLong(split[1].replace(SIZE_UNIT, "")),
        new DeviceNumber(Integer.parseInt(split[2]), Integer.parseInt(split[3])),
        split[4], split[5], LogicalVolumeAttributes.parse(split[6]),
        (dataPercent == null ? null : Float.parseFloat(dataPercent)));
  }

  private String[] getLvmVolumeInfo() {
    final String fields = "lv_name,lv_size,lv_kernel_major,lv_kernel_minor,lv_path,vg_name,lv_attr,data_percent";
    return new String[]{"lvs", "-o", fields, "--noheadings", "--separator", SEPARATOR, "--units", SIZE_UNIT};
  }

  private String[] createLvmSnapshot(final long size, final String snapshotName, final String path) {
    // Size is in bytes with the B suffix, e.g. 1048576 becomes "1048576B".
    final String sizeStr = String.valueOf(size).concat(SIZE_UNIT);
    return new String[]{"lvcreate", "--size", sizeStr, "-s", "-n", snapshotName, path};
  }

  private String[] removeLvmSnapshot(final String path) {
    // The -f flag makes lvremove remove the volume without asking for confirmation.
    return new String[]{"lvremove", path, "-f"};
  }

  private String[] version() {
    return new String[]{"lvm", "version"};
  }
}
