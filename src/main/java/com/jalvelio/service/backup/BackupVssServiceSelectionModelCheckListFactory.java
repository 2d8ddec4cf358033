/*
 * Adapts a fixed list of backup services into VSS selection-model checks. Each call maps every
 * service to its own check, in list order.
 */
package com.jalvelio.service.backup;

import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.scan.VssSelectionModelCheckListFactory;

import java.util.List;
import java.util.stream.Collectors;

public class BackupVssServiceSelectionModelCheckListFactory implements VssSelectionModelCheckListFactory
{
    private final List<VssBackupService> services;

    public BackupVssServiceSelectionModelCheckListFactory(final List<VssBackupService> services)
    {
        this.services = services;
    }

    @Override
    public List<VssSelectionModelCheck> createCheckList()
    {
        // A new list is built on each call, so the result has exactly one check per service in the
        // same order.
        return services.stream().map(VssBackupService::getVssSelectionModelCheck).collect(Collectors.toList());
    }
}
