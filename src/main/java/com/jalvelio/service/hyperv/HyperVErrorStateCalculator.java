/*
 * Marks each entity of a Hyper-V model restored from backup with an error state taken from the VSS
 * tree of that backup. calculate looks up the writer whose id is HyperVVssToolkit.WRITER_CLASS_ID.
 * If it is found, each component of each writer instance that carries a backup component is
 * indexed by its tree path, and ErrorStateEntityTransform grades every host component and virtual
 * machine against that index. If the writer is absent, OfflineEntityTransform marks servers, host
 * components and virtual machines offline. Both transforms are handed to inputModel.transform, and
 * both wrap every host component and virtual machine in Optional.of, so neither transform drops an
 * entity.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class HyperVErrorStateCalculator implements VssErrorStateCalculator<HyperVModel> {
    @Override
    public HyperVModel calculate(HyperVModel inputModel, VssTreeModel treeModel) {
        Optional<VssTreeWriterModel> writerOptional = treeModel.findWriterById(HyperVVssToolkit.WRITER_CLASS_ID);
        if (writerOptional.isPresent()) {
            return errorState(inputModel, writerOptional.get());
        }
        // cannot match any components if there is no matching writer
        return allOffline(inputModel);
    }

    private HyperVModel errorState(HyperVModel inputModel, VssTreeWriterModel writerModel) {
        // Keyed by VSS tree path; if two components share a path, the one met later in instance
        // and component order replaces the earlier one.
        Map<TreePath, VssWriterComponent> components = Maps.newHashMap();
        for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
            for (VssTreeComponentModel componentModel : instanceModel.getComponents()) {
                // Components without a backup component are left out of the map, so the entities
                // at their paths are graded OFFLINE below.
                if (!componentModel.getBackupComponent().isPresent()) {
                    continue;
                }
                components.put(componentModel.getPath(), componentModel.getBackupComponent().get());
            }
        }
        return inputModel.transform(new ErrorStateEntityTransform(components));
    }

    private HyperVModel allOffline(HyperVModel inputModel) {
        return inputModel.transform(new OfflineEntityTransform());
    }

    private static class ErrorStateEntityTransform implements HyperVEntityTransform {
        private final Map<TreePath, VssWriterComponent> components;

        ErrorStateEntityTransform(Map<TreePath, VssWriterComponent> components) {
            this.components = components;
        }

        /**
         * Servers keep their existing state in this transform; only the writer-absent case marks a
         * server offline.
         */
        @Override
        public HyperVServer apply(HyperVServer server) {
            return server;
        }

        @Override
        public Optional<HyperVHostComponent> apply(HyperVHostComponent hostComponent) {
            return Optional.of(applyInternal(hostComponent));
        }

        /**
         * Three outcomes: a path missing from the map gives OFFLINE, a backup reported as
         * succeeded gives NOT_RESTORABLE, and anything else, including an unknown result (an empty
         * Optional), gives BACKUP_FAILED.
         */
        private HyperVHostComponent applyInternal(HyperVHostComponent hostComponent) {
            if (!components.containsKey(hostComponent.getVssPath())) {
                return hostComponent.error(Optional.of(HyperVHostComponent.Error.OFFLINE));
            }
            VssWriterComponent component = components.get(hostComponent.getVssPath());
            if (component.getBackupSucceeded().orElse(false)) {
                return hostComponent.error(Optional.of(HyperVHostComponent.Error.NOT_RESTORABLE));
            }
            return hostComponent.error(Optional.of(HyperVHostComponent.Error.BACKUP_FAILED));
        }

        @Override
        public Optional<HyperVVirtualMachine> apply(HyperVVirtualMachine vm) {
            return Optional.of(applyInternal(vm));
        }

        /**
         * Same lookup as for host components, but a succeeded backup clears the error with
         * Optional.empty(), the only branch in which a virtual machine comes out with no error
         * state.
         */
        private HyperVVirtualMachine applyInternal(HyperVVirtualMachine vm) {
            if (!components.containsKey(vm.getVssPath())) {
                return vm.error(Optional.of(HyperVVirtualMachine.Error.OFFLINE));
            }
            VssWriterComponent component = components.get(vm.getVssPath());
            if (component.getBackupSucceeded().orElse(false)) {
                return vm.error(Optional.empty());
            }
            return vm.error(Optional.of(HyperVVirtualMachine.Error.BACKUP_FAILED));
        }
    }

    /**
     * Used when the backup has no Hyper-V writer, so no entity can be matched to a backed-up
     * component.
     */
    private static class OfflineEntityTransform implements HyperVEntityTransform {
        @Override
        public HyperVServer apply(HyperVServer server) {
            return server.error(Optional.of(HyperVServer.Error.OFFLINE));
        }

        @Override
        public Optional<HyperVHostComponent> apply(HyperVHostComponent hostComponent) {
            return Optional.of(applyInternal(hostComponent));
        }

        private HyperVHostComponent applyInternal(HyperVHostComponent hostComponent) {
            return hostComponent.error(Optional.of(HyperVHostComponent.Error.OFFLINE));
        }

        @Override
        public Optional<HyperVVirtualMachine> apply(HyperVVirtualMachine vm) {
            return Optional.of(applyInternal(vm));
        }

        private HyperVVirtualMachine applyInternal(HyperVVirtualMachine vm) {
            return vm.error(Optional.of(HyperVVirtualMachine.Error.OFFLINE));
        }
    }
}
