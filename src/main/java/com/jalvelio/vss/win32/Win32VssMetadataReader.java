/*
 * Turns one native writer metadata object into plain model objects. `read` takes identity, schema,
 * file counts and restore method, then walks the components through `readComponent`. Each
 * component's dependencies go through `readDependency` and its file descriptors through
 * `readFiles` and `readFile`. Exclude files and alternate location mappings are read last,
 * followed by the XML form. Each child COM handle is released in finally right after it is read,
 * while the examine object itself stays with the caller. A failed HRESULT stops reading and throws
 * out of `read`.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.basic.BasicVssWriterMetadata;
import com.jalvelio.vss.basic.BasicVssWriterMetadataComponent;
import com.jalvelio.vss.basic.BasicVssWriterMetadataDependency;
import com.jalvelio.vss.basic.BasicVssWriterMetadataFileDescriptor;
import com.jalvelio.vsstypes.VssWriterMetadata;
import com.jalvelio.vsstypes.VssWriterMetadataComponent;
import com.jalvelio.vsstypes.VssWriterMetadataDependency;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;
import com.jalvelio.vsstypes.VssWriterMetadataRestoreMethod;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinError;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copies the content of a native IVssExamineWriterMetadata into the plain {@code Basic*} model
 * objects, so the native objects can be released straight away. Every COM object fetched here is
 * released once it has been read.
 */
class Win32VssMetadataReader {

    private final StringResource strRes;
    /**
     * Used both to wrap fetched handles and to release them.
     */
    private final Win32Services win32;

    Win32VssMetadataReader(StringResource strRes, Win32Services win32) {
        this.strRes = strRes;
        this.win32 = win32;
    }

    /**
     * Reads the writer's metadata; the native object stays owned by the caller.
     */
    VssWriterMetadata read(VssExamineWriterMetadata metadata) {
        AtomicReference<VssWriterIdentity> identity = new AtomicReference<>();
        check("IVssExamineWriterMetadata::GetIdentity", metadata.getIdentity(identity));
        AtomicInteger schema = new AtomicInteger();
        check("IVssExamineWriterMetadata::GetBackupSchema", metadata.getBackupSchema(schema));
        AtomicReference<VssWriterFileCounts> counts = new AtomicReference<>();
        // These counts bound the component and exclude-file loops below.
        check("IVssExamineWriterMetadata::GetFileCounts", metadata.getFileCounts(counts));

        AtomicReference<VssWriterMetadataRestoreMethod> method = new AtomicReference<>();
        // The HRESULT is kept because S_FALSE passes `check` but means `method` holds no usable
        // value.
        int hr = check("IVssExamineWriterMetadata::GetRestoreMethod", metadata.getRestoreMethod(method));
        // S_FALSE: the writer declares no restore method.
        Optional<VssWriterMetadataRestoreMethod> restoreMethod =
                hr == WinError.S_FALSE.intValue() ? Optional.empty() : Optional.of(method.get());

        List<VssWriterMetadataComponent> components = Lists.newArrayList();
        // Components are fetched by index from 0 up to the component count.
        for (int i = 0; i < counts.get().getComponentCount(); i++) {
            AtomicLong component = new AtomicLong();
            check("IVssExamineWriterMetadata::GetComponent", metadata.getComponent(i, component));
            try {
                components.add(readComponent(new VssExamineWriterMetadataComponent(win32, component.get())));
            }
            finally {
                // The component handle is released even if `readComponent` throws.
                win32.releaseComObject(component.get());
            }
        }
        List<VssWriterMetadataFileDescriptor> excludeFiles = readFiles(counts.get().getExcludeFileCount(),
                "IVssExamineWriterMetadata::GetExcludeFile", metadata::getExcludeFile);
        // With no restore method, no alternate mappings are read; a method reporting 2 mappings
        // reads indices 0 and 1.
        int mappingCount = restoreMethod.map(VssWriterMetadataRestoreMethod::getAlternateMappingCount).orElse(0);
        List<VssWriterMetadataFileDescriptor> alternateLocations = readFiles(mappingCount,
                "IVssExamineWriterMetadata::GetAlternateLocationMapping", metadata::getAlternateLocationMapping);

        AtomicReference<String> xml = new AtomicReference<>();
        // The XML form is saved after all structured reads, so a failure earlier never reaches it.
        check("IVssExamineWriterMetadata::SaveAsXML", metadata.saveAsXML(xml));

        VssWriterIdentity id = identity.get();
        return new BasicVssWriterMetadata(id.getName(), id.getClassId(), id.getInstanceId(), id.getUsage(),
                schema.get(), restoreMethod, components, excludeFiles, alternateLocations, xml.get());
    }

    private VssWriterMetadataComponent readComponent(VssExamineWriterMetadataComponent component) {
        AtomicReference<VssComponentInfo> infoOut = new AtomicReference<>();
        // The info structure carries the counts that size the dependency and file loops.
        check("IVssWMComponent::GetComponentInfo", component.getComponentInfo(infoOut));
        VssComponentInfo info = infoOut.get();
        // The info structure is freed in finally, after all the counts and strings taken from it
        // have been copied.
        try {
            List<VssWriterMetadataDependency> dependencies = Lists.newArrayList();
            for (int i = 0; i < info.getDependencyCount(); i++) {
                AtomicLong dependency = new AtomicLong();
                check("IVssWMComponent::GetDependency", component.getDependency(i, dependency));
                try {
                    dependencies.add(readDependency(new VssExamineWriterMetadataDependency(win32, dependency.get())));
                }
                finally {
                    // Each dependency handle is released even if reading it throws.
                    win32.releaseComObject(dependency.get());
                }
            }
            // File lists are read in order: plain files, database files, then database log files,
            // each through its own getter.
            return new BasicVssWriterMetadataComponent(info.getType(), info.getComponentName(),
                    info.getLogicalPath(), info.getCaption(), info.isSelectable(), info.isSelectableForRestore(),
                    readFiles(info.getFileCount(), "IVssWMComponent::GetFile", component::getFile),
                    readFiles(info.getDatabaseFileCount(), "IVssWMComponent::GetDatabaseFile", component::getDatabaseFile),
                    readFiles(info.getDatabaseLogFileCount(), "IVssWMComponent::GetDatabaseLogFile",
                            component::getDatabaseLogFile),
                    dependencies);
        }
        finally {
            component.freeComponentInfo(info);
        }
    }

    private VssWriterMetadataDependency readDependency(VssExamineWriterMetadataDependency dependency) {
        AtomicReference<String> componentName = new AtomicReference<>();
        AtomicReference<String> logicalPath = new AtomicReference<>();
        AtomicReference<UUID> writerId = new AtomicReference<>();
        check("IVssWMDependency::GetComponentName", dependency.getComponentName(componentName));
        check("IVssWMDependency::GetLogicalPath", dependency.getLogicalPath(logicalPath));
        check("IVssWMDependency::GetWriterId", dependency.getWriterId(writerId));
        // Any of the three dependency fields may be null natively and is carried as empty.
        return new BasicVssWriterMetadataDependency(Optional.ofNullable(componentName.get()),
                Optional.ofNullable(logicalPath.get()), Optional.ofNullable(writerId.get()));
    }

    /**
     * Reads count file descriptors through the given getter (index, handle out) and releases each.
     */
    private List<VssWriterMetadataFileDescriptor> readFiles(int count, String function, FileGetter getter) {
        // A count of 0 returns an empty list without calling the getter.
        List<VssWriterMetadataFileDescriptor> files = Lists.newArrayListWithCapacity(count);
        for (int i = 0; i < count; i++) {
            AtomicLong handle = new AtomicLong();
            check(function, getter.get(i, handle));
            try {
                files.add(readFile(new VssExamineWriterMetadataFileDescriptor(win32, handle.get())));
            }
            finally {
                // Released in finally so one failing descriptor does not leak its handle before
                // the exception propagates.
                win32.releaseComObject(handle.get());
            }
        }
        return files;
    }

    private VssWriterMetadataFileDescriptor readFile(VssExamineWriterMetadataFileDescriptor file) {
        AtomicReference<String> alternateLocation = new AtomicReference<>();
        AtomicInteger backupTypeMask = new AtomicInteger();
        AtomicReference<String> fileSpec = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        AtomicBoolean recursive = new AtomicBoolean();
        check("IVssWMFiledesc::GetAlternateLocation", file.getAlternateLocation(alternateLocation));
        check("IVssWMFiledesc::GetBackupTypeMask", file.getBackupTypeMask(backupTypeMask));
        check("IVssWMFiledesc::GetFileSpec", file.getFileSpec(fileSpec));
        check("IVssWMFiledesc::GetPath", file.getPath(path));
        check("IVssWMFiledesc::GetRecursive", file.getRecursive(recursive));
        // Only the alternate location is wrapped as optional; file spec and path are passed
        // through as returned.
        return new BasicVssWriterMetadataFileDescriptor(Optional.ofNullable(alternateLocation.get()),
                backupTypeMask.get(), fileSpec.get(), path.get(), recursive.get());
    }

    private int check(String function, int hr) {
        // Negative HRESULTs throw; success codes such as S_FALSE are returned for the caller to
        // test.
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, function, hr);
        }
        return hr;
    }

    @FunctionalInterface
    private interface FileGetter {
        /**
         * Index in, handle through the out reference, HRESULT returned, so component and metadata
         * getters can share the `readFiles` loop as method references.
         */
        int get(int index, AtomicLong handleOut);
    }
}
