/*
 * Spring component that builds Shell instances sharing the injected StringResource and
 * ThreadControl. The first two overloads run commands in the JVM's working directory with an empty
 * issue handler, the first also masking no arguments. The last overload sets the working directory
 * and issue handler through Shell's package-private constructor.
 */
package com.jalvelio.common.shell;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.thread.ThreadControl;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShellFactory {

  private final StringResource stringResource;
  private final ThreadControl threadControl;

  @Autowired
  public ShellFactory(StringResource stringResource, ThreadControl threadControl) {
    this.stringResource = stringResource;
    this.threadControl = threadControl;
  }

  /**
   * The resource prefix becomes the log prefix put before each logged output line.
   */
  public Shell createShell(String resourcePrefix) {
    return new Shell(stringResource, threadControl, resourcePrefix, Collections.emptySet());
  }

  public Shell createShell(String resourcePrefix, Set<String> maskProperties) {
    return new Shell(stringResource, threadControl, resourcePrefix, maskProperties);
  }

  public Shell createShell(
      String resourcePrefix,
      File execDir,
      IssueHandler issueHandler,
      Set<String> maskProperties) {
    return new Shell(stringResource, threadControl, resourcePrefix, execDir, issueHandler,
        maskProperties);
  }
}
