/*
 * Builds the translator that turns an exception's fully qualified class name into a message key
 * for an analysis issue, with one bean per platform chosen by a Spring condition. Four static
 * helpers each return a new HashMap keyed by class name: Win32 errors, java.io file errors, scan
 * error types, and custom backup errors. The Windows bean passes all four maps to the translator.
 * The other bean passes only the java.io and scan maps, so Win32 and custom exception classes have
 * no entry there.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.SymlinkTargetNotInBackupSelectionSetException;
import com.jalvelio.backup.statistics.ScanErrorException;
import com.jalvelio.cloud.ExceptionClassToAnalysisIssueTranslator;
import com.jalvelio.cloud.MappedExceptionClassToAnalysisIssueTranslator;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.MissingMountPointException;
import com.jalvelio.disk.win32.Win32CloudFileFileSkippedException;
import com.jalvelio.errors.win32.DeviceDoesNotExistException;
import com.jalvelio.errors.win32.DiskFullException;
import com.jalvelio.errors.win32.FileCorruptException;
import com.jalvelio.errors.win32.InvalidNameException;
import com.jalvelio.errors.win32.LockViolationException;
import com.jalvelio.errors.win32.NetworkNameNotFoundException;
import com.jalvelio.errors.win32.NetworkNameUnavailableException;
import com.jalvelio.errors.win32.ReparsePointNotFoundException;
import com.jalvelio.errors.win32.RequiredPrivilegeNotHeldException;
import com.jalvelio.errors.win32.SharingViolationException;
import com.jalvelio.errors.win32.UserMappedFileException;
import com.jalvelio.scan.ScanError;

import java.io.FileNotFoundException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings("MethodMayBeStatic")
@Configuration
@ComponentScan
public class BackupConfig {

  /**
   * Only the Windows bean below uses this map. Keys come from Class.getName(), so a lookup must
   * use the same binary-name form; a nested exception class, for example, would appear with a
   * dollar sign.
   */
  @Conditional(WindowsCondition.class)
  private static Map<String, String> win32ExceptionToIssueMap() {
    Map<String, String> resultMap = new HashMap<>();
    resultMap.put(DiskFullException.class.getName(), "exception.issues.win32.disk.full");
    resultMap.put(RequiredPrivilegeNotHeldException.class.getName(), "exception.issues.win32.required.privilege.not.held");
    resultMap.put(SharingViolationException.class.getName(), "exception.issues.win32.sharing.violation");
    resultMap.put(UserMappedFileException.class.getName(), "exception.issues.win32.user.mapped.file");
    resultMap.put(LockViolationException.class.getName(), "exception.issues.win32.locked.violation");
    resultMap.put(DeviceDoesNotExistException.class.getName(), "exception.issues.win32.device.does.not.exist");
    resultMap.put(InvalidNameException.class.getName(), "exception.issues.win32.invalid.name");
    resultMap.put(NetworkNameNotFoundException.class.getName(), "exception.issues.win32.network.name.not.found");
    resultMap.put(NetworkNameUnavailableException.class.getName(), "exception.issues.win32.network.unavailable");
    resultMap.put(FileCorruptException.class.getName(), "exception.issues.win32.file.corrupt");
    resultMap.put(ReparsePointNotFoundException.class.getName(), "exception.issues.win32.reparse.point.not.found");
    return resultMap;
  }

  /**
   * Both beans use this map, so these four keys exist on every platform, including the Win32
   * cloud-file class.
   */
  private static Map<String, String> javaIoFileExceptionToIssueMap() {
    Map<String, String> resultMap = new HashMap<>();
    resultMap.put(FileAlreadyExistsException.class.getName(), "exception.issues.java.io.file.already.exists");
    resultMap.put(FileNotFoundException.class.getName(), "exception.issues.java.io.file.not.found");
    resultMap.put(AccessDeniedException.class.getName(), "exception.issues.java.io.file.access.denied");
    resultMap.put(Win32CloudFileFileSkippedException.class.getName(), "exception.issues.java.io.file.cloud.files.not.supported");
    return resultMap;
  }

  /**
   * Keys are the names of whatever classes ScanErrorException.toExceptionClass returns for each
   * error type, not classes named here directly.
   */
  private static Map<String, String> scanTypeExceptionToIssueMap() {
    Map<String, String> resultMap = new HashMap<>();
    // If toExceptionClass ever returned the same class for two error types, the later put would
    // replace the earlier message key, because HashMap keeps one value per key.
    resultMap.put(ScanErrorException.toExceptionClass(ScanError.ErrorType.AccessDenied).getName(), "exception.issues.scan.error.access.denied");
    resultMap.put(ScanErrorException.toExceptionClass(ScanError.ErrorType.MissingEntry).getName(), "exception.issues.scan.error.missing.entry");
    resultMap.put(ScanErrorException.toExceptionClass(ScanError.ErrorType.Exception).getName(), "exception.issues.scan.error.unspecified");
    return resultMap;
  }

  /**
   * Only the Windows bean receives this map, so on other platforms neither of these two classes is
   * translated.
   */
  private static Map<String, String> customExceptionToIssueMap() {
    Map<String, String> resultMap = new HashMap<>();
    resultMap.put(MissingMountPointException.class.getName(), "exception.issues.custom.missing.mount.point");
    // This value uses the warning.issues prefix rather than exception.issues, so this case
    // resolves to a warning message key.
    resultMap.put(SymlinkTargetNotInBackupSelectionSetException.class.getName(), "warning.issues.symlink.target.not.selected");
    return resultMap;
  }

  /**
   * Declared static so Spring can call it without first creating a BackupConfig instance; each
   * call builds new maps, so the translator never shares them with another bean.
   */
  @SuppressWarnings("unchecked")
  @Bean
  @Conditional(WindowsCondition.class)
  static ExceptionClassToAnalysisIssueTranslator win32ExceptionClassToIssueConsolidator() {
    return new MappedExceptionClassToAnalysisIssueTranslator(win32ExceptionToIssueMap(), javaIoFileExceptionToIssueMap(), scanTypeExceptionToIssueMap(), customExceptionToIssueMap());
  }

  /**
   * Registered under NotWindowsCondition and given only the two platform-neutral maps.
   */
  @SuppressWarnings("unchecked")
  @Bean
  @Conditional(NotWindowsCondition.class)
  static ExceptionClassToAnalysisIssueTranslator defaultExceptionClassToIssueConsolidator() {
    return new MappedExceptionClassToAnalysisIssueTranslator(javaIoFileExceptionToIssueMap(), scanTypeExceptionToIssueMap());
  }
}
