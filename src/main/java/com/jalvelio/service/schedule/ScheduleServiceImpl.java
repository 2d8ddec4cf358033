/*
 * The schedule is read from and written to XML, and every read parses the file again, so nothing
 * is cached. A write reads the old model, swaps the schedule element in the parsed document,
 * writes the file through a temporary file moved into place, and then posts the change event after
 * the lock is released.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.service.schedule.model.ScheduleModelEditor;
import com.jalvelio.service.schedule.model.ScheduleModelProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The backup schedule, kept as the "schedule" element of the backup set file (backupset.xml, the
 * file that goes with each backup's meta data); the same file under a backup's meta folder gives
 * that backup's schedule to the selection report. A change is announced with a
 * {@link ScheduleSettingsChangedEvent}.
 */
public class ScheduleServiceImpl implements ScheduleService, ScheduleConsolidatorFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleServiceImpl.class);
    private static final String ROOT_ELEMENT_NAME = "backupset";

    private final ScheduleModelIO scheduleModelIO = new ScheduleModelIO();
    private final BackupSetLocation backupSetLocation;
    private final SettingStore settingStore;
    private final EventBus eventBus;

    public ScheduleServiceImpl(BackupSetLocation backupSetLocation, SettingStore settingStore, EventBus eventBus) {
        this.backupSetLocation = backupSetLocation;
        this.settingStore = settingStore;
        this.eventBus = eventBus;
    }

    /**
     * Synchronized on the same monitor as the read-modify-write in setScheduleModel, so a read
     * never overlaps a write.
     */
    @Override
    public synchronized ScheduleModel getScheduleModel() {
        return read(backupSetLocation.resolvePath(settingStore));
    }

    @Override
    public ScheduleModel getScheduleModelFromBackupSet() {
        return getScheduleModel();
    }

    @Override
    public void setScheduleModel(ScheduleModel scheduleModel) throws IOException {
        ScheduleModel oldModel;
        // The lock covers the old-model read, the parse and the write, so two concurrent sets
        // cannot interleave; the event is posted outside it, so listeners run without holding the
        // lock.
        synchronized (this) {
            Path file = backupSetLocation.resolvePath(settingStore);
            // read swallows a failed parse and returns defaults, so oldModel is always set; the
            // parse on the next line throws instead, so a bad file is not overwritten.
            oldModel = read(file);
            Document document = parse(file);
            Element root = document.getDocumentElement();
            // parse returns an empty document when the file is missing, and here that document
            // gets a new backupset root.
            if (root == null) {
                root = document.createElement(ROOT_ELEMENT_NAME);
                document.appendChild(root);
            }
            for (Node child = root.getFirstChild(); child != null; ) {
                // The next sibling is taken before removal because a removed node loses its
                // sibling links. Every schedule element is removed, so exactly one remains after
                // the append.
                Node next = child.getNextSibling();
                if (child instanceof Element && "schedule".equals(child.getNodeName())) {
                    root.removeChild(child);
                }
                child = next;
            }
            root.appendChild(scheduleModelIO.serialize(scheduleModel, document));
            write(document, file);
        }
        LOGGER.info("Backup schedule set to {}", scheduleModel);
        // The event carries both the old and the new model.
        eventBus.post(new ScheduleSettingsChangedEvent(oldModel, scheduleModel));
    }

    /**
     * The schedule of the backup set file in the given folder (a backup's meta folder), or in the
     * given file.
     */
    @Override
    public ScheduleModelProvider createBackupSetReportConsolidator(Path backupSetPath) {
        // The file is read again on each call to the provider, so it sees later changes to that
        // backup set file.
        Path file = Files.isDirectory(backupSetPath) ? backupSetPath.resolve(BackupSetLocation.LOCATION_NAME) : backupSetPath;
        return () -> read(file);
    }

    /**
     * No file, or one without a schedule, gives the editor defaults; an unreadable one is logged
     * and gives them too.
     */
    private ScheduleModel read(Path file) {
        try {
            Element root = parse(file).getDocumentElement();
            if (root != null) {
                return scheduleModelIO.deserialize(root).build();
            }
        } catch (IOException | IllegalArgumentException e) {
            // A missing file does not reach here, because parse returns an empty document and read
            // falls through to the defaults.
            LOGGER.debug("No schedule in {}: {}", file, e.toString());
        }
        return new ScheduleModelEditor().build();
    }

    private static Document parse(Path file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Documents with a DOCTYPE are refused; the SAXException becomes an IOException, and
            // read then falls back to the defaults.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            if (!Files.isRegularFile(file)) {
                return factory.newDocumentBuilder().newDocument();
            }
            return factory.newDocumentBuilder().parse(file.toFile());
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Could not read " + file, e);
        }
    }

    private static void write(Document document, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file sits in the target's folder, so the move stays on one file system,
        // which ATOMIC_MOVE needs.
        Path temporary = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(temporary.toFile()));
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (TransformerException e) {
            throw new IOException("Could not write " + file, e);
        } finally {
            // After a successful move the temporary file no longer exists, so this only removes it
            // when the write or move failed.
            Files.deleteIfExists(temporary);
        }
    }
}
