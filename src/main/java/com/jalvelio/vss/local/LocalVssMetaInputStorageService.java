/*
 * Reads VSS metadata files from a VssMetaInput and turns them into a VssTreeModel for restore.
 * Every XML entry except BackupComponents.xml is treated as writer metadata. Each such document is
 * parsed, passed through every RestoreVssComponentService in list order, and rendered back to
 * text. getVssTreeModel keeps a fixed order: writer metadata is parsed first, because the writer
 * class ids it yields decide which writers a restore-initialized VssClient reports for the backup
 * components document, and those components are then attached to the model. Each VssClient is
 * created per call and closed before that call returns.
 */
package com.jalvelio.vss.local;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.utils.XmlParserUtils;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.VssMetaInput;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.VssMetadataIOException;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LocalVssMetaInputStorageService implements VssMetaInputStorageService {
    private final TreePathFactory treePathFactory;
    private final VssClientFactory vssClientFactory;
    private final List<RestoreVssComponentService> restoreVssComponentServices;
    private final XmlParserUtils xmlParserUtils;


    public LocalVssMetaInputStorageService(TreePathFactory treePathFactory, VssClientFactory vssClientFactory, List<RestoreVssComponentService> restoreVssComponentServices, XmlParserUtils xmlParserUtils) {
        this.treePathFactory = treePathFactory;
        this.vssClientFactory = vssClientFactory;
        this.restoreVssComponentServices = restoreVssComponentServices;
        this.xmlParserUtils = xmlParserUtils;
    }


    /**
     * Returns an empty list without opening a client when there is no backup components document
     * or no writer class ids, so restore initialization runs only when both are present. The
     * components are copied into a new list inside the try block, so they are gathered before the
     * client is closed.
     */
    private List<VssWriterComponents> getBackupComponentsList(Set<UUID> writerClassIds, Optional<String> backupComponentsDocument) {
        if (backupComponentsDocument.isEmpty() || writerClassIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<VssWriterComponents> writers = Lists.newArrayList();

        try (VssClient vssClient = vssClientFactory.createIssueIgnoringClient()) {
            vssClient.initializeForRestore(new CancellationToken(), backupComponentsDocument.get(), writerClassIds.toArray(new UUID[0]));
            writers.addAll(vssClient.getWriterComponentsList());
        }
        return writers;
    }

    /**
     * Decodes the entry as UTF-8. An IOException is rethrown unchecked as VssMetadataIOException,
     * carrying the path, which is joined with the platform separator for the message.
     */
    private String readAllText(VssMetaInput metaInput, TreePath path) {
        try {
            final byte[] content = metaInput.readMeta(path);
            return new String(content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new VssMetadataIOException("Unable to read file " + path.getFullPath(Joiner.on(File.separatorChar)), e, path);
        }
    }

    @Override
    public Optional<String> loadBackupComponentsDocument(VssMetaInput metaInput) throws IOException {
        Set<TreePath> entries = metaInput.listMeta();
        // Presence is tested by equality against a path built from the bare file name, so the
        // document is found only when the listing holds an equal path.
        TreePath backupComponentsPath = treePathFactory.create("BackupComponents.xml");

        if(!entries.contains(backupComponentsPath)) {
            return Optional.empty();
        }

        // Each service rewrites the parsed document in turn and receives the previous service's
        // output. The combiner exists only to satisfy reduce and is not used on this sequential
        // stream. With no services, the parsed document is rendered back as is.
        return Optional.of(readAllText(metaInput, backupComponentsPath))
                .map(xmlParserUtils::parseXml)
                .map(xml -> restoreVssComponentServices.stream().reduce(xml, (components, service) -> service.remapXmlContent(components), (o, n) -> n))
                .map(xmlParserUtils::renderXml);
    }

    @Override
    public List<String> loadWriterMetadataDocuments(VssMetaInput metaInput) throws IOException {
        List<MetadataDocument> documents = Lists.newArrayList();

        for (TreePath path : metaInput.listMeta()) {
            String name = path.getName();

            // The extension test and the exclusion are both case-insensitive, so
            // backupcomponents.XML is skipped while a.Xml is loaded.
            if(name.toLowerCase(Locale.ENGLISH).endsWith(".xml") && !name.equalsIgnoreCase("BackupComponents.xml")) {
                String xml = readAllText(metaInput, path);
                // The path string is kept only to label the document in the parse-failure debug
                // log.
                documents.add(new MetadataDocument(path.toString(), xml));
            }
        }

        return remapWriterMetadataDocuments(documents);
    }

    /**
     * An empty list yields VssTreeModel.empty() without creating a client.
     */
    private VssTreeModel parseWriterModel(List<String> writerMetadataDocuments) {
        if(writerMetadataDocuments.isEmpty()) {
            return VssTreeModel.empty();
        }

        try (VssClient vssClient = vssClientFactory.createIssueIgnoringClient()) {
            return vssClient.loadWriterModel(writerMetadataDocuments);
        }
    }

    @Override
    public VssTreeModel getVssTreeModel(VssMetaInput input) throws IOException {
        List<String> writerMetadataDocuments = loadWriterMetadataDocuments(input);
        VssTreeModel vssTreeModel = parseWriterModel(writerMetadataDocuments);
        // loadBackupComponentsDocument runs after parsing, so its components can be matched to the
        // writer class ids found in the metadata.
        List<VssWriterComponents> backupComponentsList = getBackupComponentsList(vssTreeModel.getWriterClassIds(), loadBackupComponentsDocument(input));
        return vssTreeModel.associateBackupComponents(backupComponentsList);
    }

    /**
     * Returns an unmodifiable list in the order the documents were listed. A parse failure in any
     * document aborts the whole call.
     */
    private List<String> remapWriterMetadataDocuments(List<MetadataDocument> writerMetadataDocuments) {
        return writerMetadataDocuments.stream()
                .map(this::parseMetadata)
                .map(xml ->
                        restoreVssComponentServices.stream()
                                .reduce(xml, (components, service) -> service.remapXmlComponent(components), (o, n) -> n)
                )
                .map(xmlParserUtils::renderXml)
                .toList();
    }

    /**
     * Rethrows every RuntimeException from the parser unchanged. Only when its cause is a
     * SAXException is the failing document's path, message and full XML logged at debug level
     * first.
     */
    private Element parseMetadata(MetadataDocument originalMetadata) {
        try {
            return xmlParserUtils.parseXml(originalMetadata.xml);
        } catch(RuntimeException ex) {
            if(ex.getCause() instanceof SAXException) {
                Logger log = LoggerFactory.getLogger(getClass());
                log.debug("Error parsing XML for {}: {}\n--- BEGIN XML ---\n{}\n--- END XML ---", originalMetadata.path, ex.getCause().getMessage(), originalMetadata.xml);
            }

            throw ex;
        }
    }

    private record MetadataDocument(String path, String xml) {
    }
}
