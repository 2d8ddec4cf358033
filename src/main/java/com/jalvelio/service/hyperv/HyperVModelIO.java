/*
 * Converts between the Hyper-V transfer DTOs and this package's domain types, in both directions.
 * Loading walks each server, then its host component and virtual machines, and resolves every
 * entity's tree path from the server path. It rebuilds each stored selection on the User authority
 * layer. Saving walks the same shape back, writing path names and selections out. Each error enum
 * is mapped constant by constant in both directions, and a constant without a case makes the
 * conversion throw IllegalStateException. Path building and selection loading share the one
 * TreePathFactory held by this instance.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVBackupModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class HyperVModelIO {

    /**
     * Created here rather than injected, with false passed to the factory. Every path this class
     * creates comes from this instance, including those made through pathSupport.
     */
    private final TreePathFactory treePathFactory = new TreePathFactory(false);

    /**
     * Derives server, host component and virtual machine paths, and the selection root, from the
     * same factory.
     */
    private final HyperVPathSupport pathSupport = new HyperVPathSupport(treePathFactory);

    /**
     * Builds the full domain model from a backup. The stored selection goes onto the User layer.
     * When the backup was taken with default inclusion, the selection root is also included on the
     * TertiaryFeature layer. This pairs with save, which passes TertiaryFeature to
     * SelectionIO.save only when defaultIncluded is true.
     */
    public HyperVModel load(HyperVBackupModel backupModel) {

        final HyperVTransferModel transferModel = backupModel.getTransferModel();

        final BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();

        SelectionIO.load(
                transferModel.getSelectionModel(),
                treePathFactory.create(),
                selectionModelEditor,
                Authority.User);

        // Only the selection root is included on this layer; the stored selection itself stays on
        // the User layer.
        if (backupModel.isDefaultIncluded()) {

            selectionModelEditor
                    .getLayerEditor(Authority.TertiaryFeature)
                    .includeNode(pathSupport.getSelectionRoot());
        }

        // build runs after both layers are filled. The server list is converted separately from
        // the selection.
        return new HyperVModel(load(transferModel.getServers()), selectionModelEditor.build());
    }

    /**
     * Converts servers in iteration order, and an empty Iterable gives an empty list. The expected
     * size of 1 is only a capacity hint.
     */
    public List<HyperVServer> load(Iterable<com.jalvelio.dto.hyperv.HyperVServer> servers) {

        final List<HyperVServer> list = Lists.newArrayListWithExpectedSize(1);

        for (com.jalvelio.dto.hyperv.HyperVServer server : servers) {

            list.add(load(server));
        }

        return list;
    }

    private HyperVServer load(com.jalvelio.dto.hyperv.HyperVServer server) {

        // The server name fixes the server path, and every child path below is resolved from it.
        HyperVServerPath serverPath = pathSupport.getServerPath(server.getName());

        final List<HyperVVirtualMachine> list = Lists.newArrayListWithCapacity(server.getVirtualMachines().size());
        // Virtual machines keep the DTO list order, and each VM path is resolved from the server
        // path and the VM's id.
        list.addAll(server.getVirtualMachines().stream().map(vm -> load(serverPath, vm)).collect(Collectors.toList()));

        final Optional<HyperVHostComponent> hostComponent = server
                .getHostComponent()
                .map(h -> load(serverPath, h));

        // An absent server error stays absent, while a present one goes through the strict enum
        // mapping below.
        return new HyperVServer(
                serverPath,
                hostComponent,
                list,
                server.getError().map(this::load));
    }

    /**
     * Only OFFLINE is mapped. Any other DTO constant throws, which aborts loading of every server
     * list that contains it.
     */
    private HyperVServer.Error load(com.jalvelio.dto.hyperv.HyperVServer.Error error) {

        switch (error) {

            case OFFLINE:
                return HyperVServer.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown hyper-v server error: " + error);
        }
    }

    private HyperVHostComponent load(
            HyperVServerPath serverPath,
            com.jalvelio.dto.hyperv.HyperVHostComponent hostComponent) {

        // A server has at most one host component, and its path depends on the server path alone.
        final HyperVHostComponentPath hostComponentPath = serverPath.resolveHostComponentPath();

        // Each online backup's selection is rebuilt into its own editor on the User layer and kept
        // with its date. A missing online backup stays empty.
        final Optional<HyperVHostComponent.OnlineState> onlineState = hostComponent
                .getLastOnlineBackup()
                .map(b -> {
                    final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

                    SelectionIO.load(b.getSelectionModel(), treePathFactory.create(), editor, Authority.User);

                    return new HyperVHostComponent.OnlineState(b.getDate(), editor.build());
                });

        // Only the date of the last successful backup is kept in the domain model.
        final Optional<Instant> successState = hostComponent
                .getLastSuccessfulBackup()
                .map(com.jalvelio.dto.hyperv.HyperVHostComponent.SuccessState::getDate);

        return new HyperVHostComponent(
                hostComponentPath,
                hostComponent
                        .getError()
                        .map(this::load),
                onlineState,
                successState);
    }

    /**
     * OFFLINE, BACKUP_FAILED and NOT_RESTORABLE map one to one, and anything else throws
     * IllegalStateException.
     */
    private HyperVHostComponent.Error load(
            com.jalvelio.dto.hyperv.HyperVHostComponent.Error error) {

        switch (error) {

            case OFFLINE:
                return HyperVHostComponent.Error.OFFLINE;
            case BACKUP_FAILED:
                return HyperVHostComponent.Error.BACKUP_FAILED;
            case NOT_RESTORABLE:
                return HyperVHostComponent.Error.NOT_RESTORABLE;
            default:
                throw new IllegalStateException("unknown hyper-v host component error: " + error);
        }
    }

    private HyperVVirtualMachine load(
            HyperVServerPath serverPath,
            com.jalvelio.dto.hyperv.HyperVVirtualMachine vm) {

        // The DTO id becomes the last name of the VM path, and save writes it back from
        // getPath().getName().
        final HyperVVirtualMachinePath vmPath = serverPath.resolveVirtualMachinePath(vm.getId());

        final Optional<HyperVVirtualMachine.OnlineState> onlineState = vm
                .getLastOnlineBackup()
                .map(b -> {
                    final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

                    SelectionIO.load(b.getSelectionModel(), treePathFactory.create(), editor, Authority.User);

                    return new HyperVVirtualMachine.OnlineState(b.getDate(), editor.build());
                });

        final Optional<Instant> successState = vm
                .getLastSuccessfulBackup()
                .map(com.jalvelio.dto.hyperv.HyperVVirtualMachine.SuccessState::getDate);

        // The DTO caption becomes the domain VM's name. save passes vm.getName() back in the
        // matching constructor position, so the two stay paired across a round trip.
        return new HyperVVirtualMachine(
                vmPath,
                vm.getCaption(),
                vm.getMode(),
                vm.getError().map(this::load),
                onlineState,
                successState);
    }

    /**
     * Only OFFLINE and BACKUP_FAILED are mapped for virtual machines, and anything else throws.
     */
    private HyperVVirtualMachine.Error load(
            com.jalvelio.dto.hyperv.HyperVVirtualMachine.Error error) {

        switch (error) {

            case OFFLINE:
                return HyperVVirtualMachine.Error.OFFLINE;
            case BACKUP_FAILED:
                return HyperVVirtualMachine.Error.BACKUP_FAILED;
            default:
                throw new IllegalStateException("unknown hyper-v virtual machine error: " + error);
        }
    }

    /**
     * Example: defaultIncluded true gives {TertiaryFeature, User}, and false gives {User}.
     */
    private Authority[] getAuthorities(boolean defaultIncluded) {
        return defaultIncluded
                ? new Authority[]{Authority.TertiaryFeature, Authority.User}
                : new Authority[]{Authority.User};
    }

    /**
     * Inverse of load(HyperVBackupModel) for servers and selection. The flag only chooses which
     * authority layers SelectionIO.save receives.
     */
    public HyperVTransferModel save(HyperVModel domainModel, boolean defaultIncluded) {

        return new HyperVTransferModel(
                save(domainModel.getServers()),
                SelectionIO.save(domainModel.getSelectionModel(), getAuthorities(defaultIncluded)));
    }

    /**
     * Keeps the input order and uses the same capacity hint as the load counterpart.
     */
    public List<com.jalvelio.dto.hyperv.HyperVServer> save(Iterable<HyperVServer> servers) {

        final List<com.jalvelio.dto.hyperv.HyperVServer> list = Lists.newArrayListWithExpectedSize(1);

        for (HyperVServer server : servers) {

            list.add(save(server));
        }

        return list;
    }

    /**
     * The host component and virtual machines are converted before the DTO server is assembled.
     * The server is written by its path name, which load turns back into the server path.
     */
    private com.jalvelio.dto.hyperv.HyperVServer save(HyperVServer server) {

        final List<com.jalvelio.dto.hyperv.HyperVVirtualMachine> list = Lists.newArrayList();

        final Optional<com.jalvelio.dto.hyperv.HyperVHostComponent> hostComponent = server
                .getHostComponent()
                .map(this::save);

        for (HyperVVirtualMachine vm : server.getVirtualMachines()) {

            list.add(save(vm));
        }

        return new com.jalvelio.dto.hyperv.HyperVServer(
                server.getPath().getName(),
                hostComponent,
                list,
                server.getError().map(this::save));
    }

    /**
     * Mirror of the load mapping: only OFFLINE is accepted.
     */
    private com.jalvelio.dto.hyperv.HyperVServer.Error save(HyperVServer.Error error) {

        switch (error) {

            case OFFLINE:
                return com.jalvelio.dto.hyperv.HyperVServer.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown hyper-v server error: " + error);
        }
    }

    /**
     * Online-backup selections are saved from the User layer only, which matches how load rebuilds
     * them.
     */
    private com.jalvelio.dto.hyperv.HyperVHostComponent save(HyperVHostComponent host) {

        final Optional<com.jalvelio.dto.hyperv.HyperVHostComponent.OnlineState> onlineState = host
                .getLastOnlineBackup()
                .map(b ->
                        new com.jalvelio.dto.hyperv.HyperVHostComponent.OnlineState(
                                b.getDate(),
                                SelectionIO.save(b.getSelectionModel(), Authority.User)));

        // The success state is rebuilt from the stored date alone.
        final Optional<com.jalvelio.dto.hyperv.HyperVHostComponent.SuccessState> successState = host
                .getLastSuccessfulBackup()
                .map(com.jalvelio.dto.hyperv.HyperVHostComponent.SuccessState::new);

        return new com.jalvelio.dto.hyperv.HyperVHostComponent(
                host.getPath().getName(),
                host
                        .getError()
                        .map(this::save),
                onlineState,
                successState);
    }

    private com.jalvelio.dto.hyperv.HyperVHostComponent.Error save(
            HyperVHostComponent.Error error) {

        switch (error) {

            case OFFLINE:
                return com.jalvelio.dto.hyperv.HyperVHostComponent.Error.OFFLINE;
            case BACKUP_FAILED:
                return com.jalvelio.dto.hyperv.HyperVHostComponent.Error.BACKUP_FAILED;
            case NOT_RESTORABLE:
                return com.jalvelio.dto.hyperv.HyperVHostComponent.Error.NOT_RESTORABLE;

            default:
                throw new IllegalStateException("unknown hyper-v host component error: " + error);
        }
    }

    /**
     * Same shape as the host component save: User-layer selection for the online state and
     * date-only success state.
     */
    private com.jalvelio.dto.hyperv.HyperVVirtualMachine save(HyperVVirtualMachine vm) {

        final Optional<com.jalvelio.dto.hyperv.HyperVVirtualMachine.OnlineState> onlineState = vm
                .getLastOnlineBackup()
                .map(b ->
                        new com.jalvelio.dto.hyperv.HyperVVirtualMachine.OnlineState(
                                b.getDate(),
                                SelectionIO.save(b.getSelectionModel(), Authority.User)));

        final Optional<com.jalvelio.dto.hyperv.HyperVVirtualMachine.SuccessState> successState = vm
                .getLastSuccessfulBackup()
                .map(com.jalvelio.dto.hyperv.HyperVVirtualMachine.SuccessState::new);

        return new com.jalvelio.dto.hyperv.HyperVVirtualMachine(
                vm.getPath().getName(),
                vm.getName(),
                vm.getMode(),
                vm.getError().map(this::save),
                onlineState,
                successState
        );
    }

    /**
     * Mirror of the VM load mapping. Both directions must gain a case together when a constant is
     * added.
     */
    private com.jalvelio.dto.hyperv.HyperVVirtualMachine.Error save(
            HyperVVirtualMachine.Error error) {

        switch (error) {

            case OFFLINE:
                return com.jalvelio.dto.hyperv.HyperVVirtualMachine.Error.OFFLINE;
            case BACKUP_FAILED:
                return com.jalvelio.dto.hyperv.HyperVVirtualMachine.Error.BACKUP_FAILED;
            default:
                throw new IllegalStateException("unknown hyper-v virtual machine error: " + error);
        }
    }
}
