/*
 * Converts Hyper-V servers and virtual machines into report models, keeping input order. A
 * server's model nests its virtual machines, mapped the same way. For both, the error is reported
 * as a presence flag plus the enum name that ReportUtils derives from the optional error.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.service.report.ReportUtils;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class HyperVReportModelMapper {

    private HyperVVmReportModel mapVm(HyperVVirtualMachine vm) {
        return new HyperVVmReportModel(vm.getPath(), vm.getName(), vm.getMode(), vm.getError().isPresent(), ReportUtils.getEnumName(vm.getError()), vm.getLastOnlineBackup(), vm.getLastSuccessfulBackup());
    }

    private HyperVServerReportModel mapServer(HyperVServer server) {
        return new HyperVServerReportModel(server.getPath(), server.getHostComponent(), mapVmItr(server.getVirtualMachines()), server.getError().isPresent(), ReportUtils.getEnumName(server.getError()));
    }

    List<HyperVServerReportModel> mapServers(List<HyperVServer> servers) {
        return servers.stream().map(this::mapServer).collect(Collectors.toList());
    }

    List<HyperVVmReportModel> mapVmItr(Iterable<HyperVVirtualMachine> virtualMachineItr) {

        // A sequential stream over any Iterable, so the result order matches iteration order.
        return StreamSupport.stream(virtualMachineItr.spliterator(), false)
                .map(this::mapVm)
                .collect(Collectors.toList());
    }

}
