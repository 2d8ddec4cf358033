package com.jalvelio.service.web;

import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.dto.app.JavaInfo;
import com.jalvelio.dto.app.LocationInfo;
import com.jalvelio.dto.app.SystemInfo;
import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * What the service is: version, edition, operating system, Java, locations and host.
 */
@RestController
public class AppController {

    private final ApplicationInfo applicationInfo;
    private final SystemService systemService;
    private final TreePathStyle treePathStyle;
    private final Locations locations;
    private final SettingStore settingStore;

    @Autowired
    public AppController(ApplicationInfo applicationInfo, SystemService systemService, TreePathStyle treePathStyle,
            Locations locations, SettingStore settingStore) {
        this.applicationInfo = applicationInfo;
        this.systemService = systemService;
        this.treePathStyle = treePathStyle;
        this.locations = locations;
        this.settingStore = settingStore;
    }

    @GetMapping("info")
    public WebInfo getInfo() {
        OsInfo os = systemService.getInfo();
        return new WebInfo(
                applicationInfo.getLongClientVersion(),
                applicationInfo.getClientEdition(),
                null,
                applicationInfo.getJreCompatibilityVersion(),
                System.getProperty("java.runtime.version"),
                new com.jalvelio.dto.app.OsInfo(os.getName(), os.getDescription(), os.getOsVersion().getVersion(),
                        treePathStyle),
                new JavaInfo(System.getProperty("java.runtime.name"), System.getProperty("java.vm.name"),
                        System.getProperty("java.vendor"), System.getProperty("java.version")),
                new LocationInfo(
                        path(locations.getDataLocation()),
                        path(locations.getLogsLocation()),
                        path(locations.getRestoreDefaultLocation()),
                        path(locations.getSnapshotDiskBackupLocation()),
                        path(locations.getSnapshotDiskRestoreLocation())),
                new SystemInfo(systemService.getHostName(), systemService.getEnvironment(),
                        systemService.getBootTimestamp()));
    }

    private String path(com.talrotro.locations.LocationPathResolver location) {
        return location.resolvePath(settingStore).toString();
    }

    /**
     * Answers 200 while the service runs; the UI polls it.
     */
    @GetMapping("status")
    public HttpStatus getStatus() {
        return HttpStatus.OK;
    }
}
