/*
 * Answers two GET routes. "info" gathers version, edition, operating system, Java properties, five
 * location paths and host details into one WebInfo. "status" gives a constant answer for the UI to
 * poll. The locations are resolved against the injected setting store on each request, so a
 * changed location setting shows up on the next call without a restart.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.system.OsInfo;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePathStyle;
import com.jalvelio.dto.app.JavaInfo;
import com.jalvelio.dto.app.LocationInfo;
import com.jalvelio.dto.app.SystemInfo;
import com.jalvelio.dto.app.WebInfo;
import com.jalvelio.settings.SettingStore;
import com.talrotro.locations.LocationPathResolver;
import com.jalvelio.shared.app.ApplicationInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * What the service is: version, edition, operating system, Java, locations and host. The
 * locations are taken one by one (by bean name, their own interfaces being package-private).
 */
@RestController
public class AppController {

    private final ApplicationInfo applicationInfo;
    private final SystemService systemService;
    private final TreePathStyle treePathStyle;
    private final LocationPathResolver dataLocation;
    private final LocationPathResolver logsLocation;
    private final LocationPathResolver restoreDefaultLocation;
    private final LocationPathResolver snapshotDiskBackupLocation;
    private final LocationPathResolver snapshotDiskRestoreLocation;
    private final SettingStore settingStore;

    /**
     * The qualifiers pick five distinct LocationPathResolver beans by name. Without them the same
     * interface type could not be told apart.
     */
    @Autowired
    public AppController(ApplicationInfo applicationInfo, SystemService systemService, TreePathStyle treePathStyle,
            @Qualifier("dataLocationImpl") LocationPathResolver dataLocation,
            @Qualifier("logsLocationImpl") LocationPathResolver logsLocation,
            @Qualifier("restoreDefaultLocationImpl") LocationPathResolver restoreDefaultLocation,
            @Qualifier("snapshotDiskBackupLocationImpl") LocationPathResolver snapshotDiskBackupLocation,
            @Qualifier("snapshotDiskRestoreLocationImpl") LocationPathResolver snapshotDiskRestoreLocation,
            SettingStore settingStore) {
        this.applicationInfo = applicationInfo;
        this.systemService = systemService;
        this.treePathStyle = treePathStyle;
        this.dataLocation = dataLocation;
        this.logsLocation = logsLocation;
        this.restoreDefaultLocation = restoreDefaultLocation;
        this.snapshotDiskBackupLocation = snapshotDiskBackupLocation;
        this.snapshotDiskRestoreLocation = snapshotDiskRestoreLocation;
        this.settingStore = settingStore;
    }

    /**
     * A new WebInfo is built on every call. Nothing is cached, so host details and paths reflect
     * the moment of the request.
     */
    @GetMapping("info")
    public WebInfo getInfo() {
        // The OS information is fetched once and read three times for its name, description and
        // version.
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
                        path(dataLocation),
                        path(logsLocation),
                        path(restoreDefaultLocation),
                        path(snapshotDiskBackupLocation),
                        path(snapshotDiskRestoreLocation)),
                new SystemInfo(systemService.getHostName(), systemService.getEnvironment(),
                        systemService.getBootTimestamp()));
    }

    /**
     * Each location applies its own resolution to the shared setting store. The Path is turned
     * into a string for the transfer model.
     */
    private String path(LocationPathResolver location) {
        return location.resolvePath(settingStore).toString();
    }

    /**
     * Answers 200 while the service runs; the UI polls it.
     */
    @GetMapping("status")
    public HttpStatus getStatus() {
        // The method never fails, so any answer at all tells the poller the service is up.
        return HttpStatus.OK;
    }
}
