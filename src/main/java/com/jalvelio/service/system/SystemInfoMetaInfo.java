/*
 * Shared names: the system-info directory and two PowerShell script resource file names.
 */
package com.jalvelio.service.system;

public interface SystemInfoMetaInfo {
    String SYSTEM_INFO_DIR = "system_info";

    String UPDATE_FUNCTIONS_RESOURCE = "updatesFunction.ps1";

    String INSTALLED_SOFTWARE_FUNCTIONS_RESOURCE = "installedSoftwareFunction.ps1";
}
