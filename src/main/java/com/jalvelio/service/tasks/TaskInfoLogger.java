/*
 * Writes a header of host details to a caller-supplied logger at info level: OS variant name,
 * architecture, OS version and user name. Each value is formatted through a string resource key
 * with one argument. The OS data comes from the system service's OsInfo, and the user name from
 * the JVM property.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.SystemService;

import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaskInfoLogger {

  private final StringResource strRes;
  private final SystemService systemService;


  @Autowired
  public TaskInfoLogger(StringResource strRes, SystemService systemService) {
    this.strRes = strRes;
    this.systemService = systemService;
  }


  public void logHeaderInfo(Logger logger) {
    OsInfo info = systemService.getInfo();
    logger.info(strRes.format("system.info.os.name.0", info.getOsVariant().getFullName()));
    logger.info(strRes.format("system.info.os.arch.0", info.getArch()));
    logger.info(strRes.format("system.info.os.version.0", info.getOsVersion().getVersion()));
    // Falls back to UNKNOWN when the user.name property is unset.
    logger.info(strRes.format("system.info.user.name.0",
        Optional.ofNullable(System.getProperty("user.name")).orElse("UNKNOWN")));
  }
}
