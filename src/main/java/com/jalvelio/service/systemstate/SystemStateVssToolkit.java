/*
 * Reads the live VSS writer model and maps it into system-state `Writer` and `Component` objects.
 * `getVssTreeModel` opens a client, initializes it for a backup that discovers all writers, and
 * returns its writer model. `getWriters` walks every instance of every writer and turns each
 * supported one into a `Writer` with a display name and components. Display names come from a
 * fixed map of class ids to resource keys, otherwise from metadata. The constructor reads a system
 * property once, and it decides which writers are unsupported and one resource key.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeModelProvider;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import lombok.val;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

@org.springframework.stereotype.Component
class SystemStateVssToolkit implements VssTreeModelProvider {

    /**
     * Class id of the writer that is unsupported by default and whose resource key changes when
     * the `BCDTest` property is set.
     */
    private static final UUID ASR_WRITER_ID = UUID.fromString("442611fe-be00-0cbe-c45f-35a61a53589c");

    private final StringResource strRes;
    private final VolumeShadowCopyService vssService;
    /**
     * Class ids rejected by `isSupportedSystemStateWriter` before components or usage type are
     * checked; fixed at construction.
     */
    private final Set<UUID> unsupportedWriters;
    /**
     * Maps writer class id to a string resource key that `getWriterName` formats; unknown ids fall
     * back to metadata names.
     */
    private final Map<UUID, String> knownWriterNames;

    @Autowired
    SystemStateVssToolkit(StringResource strRes, VolumeShadowCopyService vssService) {
        this.strRes = strRes;
        this.vssService = vssService;

        knownWriterNames = Maps.newHashMap();
        knownWriterNames.put(
                UUID.fromString("44646f93-e813-2975-20e2-3a2550103ea5"),
                "system.state.writer.system");
        knownWriterNames.put(
                UUID.fromString("4d39e2e4-75df-b225-06df-5df6afffc99a"),
                "system.state.writer.vss.metadata.store");
        knownWriterNames.put(
                ASR_WRITER_ID,
                "system.state.writer.asr");
        knownWriterNames.put(
                UUID.fromString("4d15367d-afba-b4a2-8584-8fb1db7186a5"),
                "system.state.writer.registry");
        knownWriterNames.put(
                UUID.fromString("462501a9-0bad-a1de-d29d-f335e7697882"),
                "system.state.writer.performance.counters");
        knownWriterNames.put(
                UUID.fromString("473cd3e1-542d-a469-4fc6-1ff047784f9f"),
                "system.state.writer.com.regdb");
        knownWriterNames.put(
                UUID.fromString("4eeed73a-d61d-61c8-2471-6b78f9f6dd8c"),
                "system.state.writer.task.scheduler");
        knownWriterNames.put(
                UUID.fromString("4e6cb509-a6ad-56c2-f032-35f4d84919bb"),
                "system.state.writer.wmi");

        // Read once here. When set, no writer is unsupported, and `put` replaces the existing
        // entry for the same id with another key.
        if (System.getProperty("BCDTest") != null) {
            unsupportedWriters = Collections.emptySet();
            knownWriterNames.put(
                    ASR_WRITER_ID,
                    "system.state.writer.asr.dummy");
        } else {
            this.unsupportedWriters = Collections.singleton(ASR_WRITER_ID);
        }

    }

    boolean isSupported() {
        return vssService.isSupported();
    }

    boolean isRunning() {
        return true;
    }

    /**
     * Obtains the VSS tree model that describes writers and components
     * currently registered in the system.
     * @return a tree model of VSS writers and components.
     */
    @Override
    public VssTreeModel getVssTreeModel(){
        val cancellationToken = new CancellationToken();
        // Try-with-resources closes the client even if initialization or model retrieval throws;
        // the token is never cancelled in this method.
        try(VssClient client = vssService.createIssueIgnoringClient()) {
            client.initializeForBackup(cancellationToken, VssBackupSpec.discoverAll());
            return client.getWriterModel();
        }
    }

    List<Writer> getWriters() {
        return getWriters(getVssTreeModel());
    }

    /**
     * Adds one `Writer` per supported instance, so a writer with two supported instances yields
     * two entries; the list is empty when none qualify.
     */
    List<Writer> getWriters(VssTreeModel vssTreeModel) {
        val writers = Lists.<Writer>newArrayList();
        for (VssTreeWriterModel writerModel : vssTreeModel.getWriters()) {
            for (VssTreeWriterInstanceModel instanceModel : writerModel.getInstances()) {
                if (isSupportedSystemStateWriter(instanceModel)) {
                    writers.add(createWriter(instanceModel));
                }
            }
        }
        return writers;
    }

    private Writer createWriter(VssTreeWriterInstanceModel model) {
        val name = getWriterName(model);
        // Each component path is built by appending the component to this writer path.
        val path = new WriterPath(model.getPath());
        return new Writer(
                name,
                path,
                createComponents(path, model.getComponents()),
                Optional.empty()
        );
    }

    private List<Component> createComponents(WriterPath writerPath, Collection<VssTreeComponentModel> components) {
        val list = Lists.<Component>newArrayList();
        for (val component : components) {
            list.add(createComponent(writerPath, component));
        }
        return list;
    }

    private Component createComponent(WriterPath writerPath, VssTreeComponentModel component) {
        return new Component(
                writerPath.append(component),
                component.getMetadata().getCaption().orElseGet(component.getMetadata()::getName),
                Optional.empty(),
                Optional.empty(),
                Optional.empty()
        );
    }

    private String getWriterName(VssTreeWriterInstanceModel model) {
        // Known class ids always use their resource key, even when the metadata name differs.
        if (knownWriterNames.containsKey(model.getClassId())) {
            return strRes.format(knownWriterNames.get(model.getClassId()));
        }
        String name = model.getMetadata().getName();
        // A trailing "Writer" suffix is removed and whitespace trimmed. For example, "Foo Writer"
        // becomes "Foo", and a name of just "Writer" becomes an empty string.
        if (name.endsWith("Writer")) {
            return name.substring(0, name.length() - "Writer".length()).trim();
        }
        return name;
    }

    /**
     * Checks run in order: unsupported class id, then no components, then usage type. Only
     * bootable system state and system service usage types pass.
     */
    boolean isSupportedSystemStateWriter(VssTreeWriterInstanceModel instanceModel) {
        if (unsupportedWriters.contains(instanceModel.getClassId())) return false;
        if (instanceModel.getComponents().isEmpty()) return false;

        switch (instanceModel.getMetadata().getUsageType()) {
            case VSS_UT_BOOTABLESYSTEMSTATE:
            case VSS_UT_SYSTEMSERVICE:
                return true;
            default:
                return false;
        }
    }

}
