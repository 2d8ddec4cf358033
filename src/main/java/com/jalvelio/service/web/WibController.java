package com.jalvelio.service.web;

import com.jalvelio.dto.wib.WibTransferModel;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.wib.WindowsImageBackupService;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Windows image backup (wbadmin). Its service exists only on Windows; elsewhere the feature is not
 * supported and its models answer 404.
 */
@RestController
public class WibController {

    private final ObjectProvider<WindowsImageBackupService> wibService;
    private final ObjectProvider<HostInfoService> hostInfoService;

    @Autowired
    public WibController(ObjectProvider<WindowsImageBackupService> wibService,
            ObjectProvider<HostInfoService> hostInfoService) {
        this.wibService = wibService;
        this.hostInfoService = hostInfoService;
    }

    @GetMapping("wib/supported")
    public boolean isSupported() {
        // A missing bean counts as unsupported instead of failing.
        WindowsImageBackupService service = wibService.getIfAvailable();
        return service != null && service.isSupported();
    }

    /**
     * The drives a dump may go to (as "C:"), the critical ones it should not, whether Windows Server
     * Backup is installed and whether the host is a virtual machine.
     */
    @GetMapping("wib")
    public WibTransferModel getModel() {
        WindowsImageBackupService service = service();
        // On Windows a root such as "C:\" loses its separator and becomes "C:". service() has
        // already answered 404 on other systems.
        List<String> driveLetters = Arrays.stream(File.listRoots())
                .map(root -> root.getPath().replace(File.separator, ""))
                .collect(Collectors.toList());
        return new WibTransferModel(driveLetters, service.getCriticalDriveLetters(), service.isInstalled(),
                hostInfoService.getObject().isVirtualMachine());
    }

    @GetMapping("wib/allowSsbToAnyVolume")
    public boolean isAllowSsbToAnyVolume() {
        return service().isAllowSsbToAnyVolume();
    }

    /**
     * Takes effect after a reboot, which the UI reminds the user of.
     */
    @PutMapping("wib/allowSsbToAnyVolume")
    public void setAllowSsbToAnyVolume(@RequestBody boolean allow) {
        service().setAllowSsbToAnyVolume(allow);
    }

    private WindowsImageBackupService service() {
        WindowsImageBackupService service = wibService.getIfAvailable();
        // Covers both a missing bean and a service that reports itself unsupported.
        if (service == null || !service.isSupported()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Windows image backup is not supported on this system");
        }
        return service;
    }
}
