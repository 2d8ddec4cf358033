/*
 * Mounts devices, unmounts them and checks whether a device is mounted on Linux by running mount,
 * umount and findmnt as separate processes through the injected ShellProcessor. Each public method
 * builds an argument array with one of the private command builders and runs it under a prefix key
 * read at construction. It logs each output line at debug level and turns any exception into a
 * MountException whose message comes from StringResource.
 */
package com.talrotro.linux.mount;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ProcessResult;
import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.config.LinuxCondition;
import com.talrotro.unix.mount.MountException;
import com.talrotro.unix.mount.MountService;

import java.text.MessageFormat;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * The purpose of this class is to invoke system level commands as separate processes to mount and
 * unmount devices.
 */
@Service
@Conditional(LinuxCondition.class)
public class LinuxMountServiceImpl implements MountService {
  private static final Logger LOGGER = LoggerFactory.getLogger(LinuxMountServiceImpl.class);

  private final ShellProcessor shellProcessor;
  private final StringResource strRes;
  private final String key;

  @Autowired
  public LinuxMountServiceImpl(ShellProcessor shellProcessor, StringResource strRes) {
    this.shellProcessor = shellProcessor;
    this.strRes = strRes;
    // Read once here; every shell call passes it to the processor, and every debug line starts
    // with it.
    key = strRes.getString("mount.shell.prefix");
  }

  @Override
  public void mount(String source, String target, String... flags) throws MountException {
    // Builds the base command followed by the caller's flags. For example, mount("/dev/sdb1",
    // "/mnt/usb", "-o", "ro") runs mount /dev/sdb1 /mnt/usb -o ro, and with no flags only the
    // three base words remain.
    String[] commandList = Stream.of(mountCommand(source, target), flags)
            .flatMap(Stream::of)
            .toArray(String[]::new);

    // The output stream is closed by try-with-resources; lines are only logged, so success means
    // the processor call returned without throwing.
    try (Stream<String> lines = shellProcessor.process(key, commandList).lines()) {
      lines.forEach(line -> LOGGER.debug(MessageFormat.format("{0} {1}", key, line)));
    } catch (Exception ex) {
      String errorMsg =
              strRes.format("mount.service.error.mounting", new Object[]{source, target});
      LOGGER.error(errorMsg, ex);
      throw new MountException(errorMsg, ex);
    }
  }

  @Override
  public void unmount(String mount) throws MountException {
    try (Stream<String> lines = shellProcessor.process(key, unmountCommand(mount)).lines()) {
      lines.forEach(line -> LOGGER.debug(MessageFormat.format("{0} {1}", key, line)));
    } catch (Exception ex) {
      String errorMsg = strRes.format("mount.service.error.unmounting", new Object[]{mount});
      LOGGER.error(errorMsg, ex);
      throw new MountException(errorMsg, ex);
    }
  }

  @Override
  public boolean checkDeviceMounted(String devicePath) throws MountException {
    try {
      ProcessResult result =
              shellProcessor.processAllowSpecialExitCodes(key, checkDeviceMountedCommand(devicePath));

      // findmnt exits with 1 when no mount point is found for the device.
      if (result.getExitCode() == 1) {
        return false;
      }

      // Every output line is a mount of the device, so any output means it is mounted.
      Stream<String> lines = result.getOutput().lines();
      // The map step logs each source/target pair, and count() drives it, so one or more output
      // lines give true. With split limit 2, "/dev/sdb1 /mnt/usb" gives source "/dev/sdb1" and
      // target "/mnt/usb", keeping any later spaces in the target.
      return lines.map(line -> {
        String[] sourceTargetPair = line.split(" ", 2);
        LOGGER.debug(strRes.format("mount.service.detected.device.mounted.0.1",
                new Object[]{sourceTargetPair[0], sourceTargetPair[1]}));
        return sourceTargetPair;
      }).count() > 0;
    } catch (Exception ex) {
      String error = strRes.format("mount.service.error.detecting.device.mounted.0",
              new Object[]{devicePath});
      LOGGER.error(error, ex);
      throw new MountException(error, ex);
    }
  }

  //********************************************************************************************
  // SHELL COMMANDS
  //********************************************************************************************
  private String[] checkDeviceMountedCommand(String devicePath) {
    // Limits findmnt to the SOURCE and TARGET columns, with no header, untruncated and raw, so
    // each output line is one source and target pair separated by a space.
    return new String[]{"findmnt", devicePath, "-o", "SOURCE,TARGET", "--noheadings",
            "--notruncate", "--raw"};
  }

  private String[] mountCommand(String source, String target) {
    return new String[]{"mount", source, target};
  }

  private String[] unmountCommand(String mount) {
    return new String[]{"umount", mount};
  }
}
