/*
 * Serves the restore side of backups over REST. Listing and preparing can take a while, so each
 * wraps a task from the restore task service in a builder, queues it in the task registry under a
 * fixed name and returns the string the registry gives back. getBackup and getFiles then read a
 * backup through the restore source service and answer 404 when find returns nothing. For a found
 * backup, getBackup splits its mounts into local and network selections and asks each feature
 * (FSR, VSS, Hyper-V, system state) to load its own part.
 */
package com.jalvelio.service.web;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.dto.files.BackupFilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.layout.MountType;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.service.restore.RestoreSourceService;
import com.jalvelio.service.restore.RestoreTaskService;
import com.jalvelio.service.systemstate.SystemStateFeature;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The backups that can be restored: the listing task, what a backup holds per feature, preparing
 * one for browsing, and the files of a prepared one.
 */
@RestController
public class BackupsController {

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final RestoreTaskService restoreTaskService;
    private final RestoreSourceService restoreSourceService;
    private final FilesModelIO filesModelIO;
    private final FsrFeature fsrFeature;
    private final GenericVssFeature genericVssFeature;
    private final HyperVFeature hyperVFeature;
    private final SystemStateFeature systemStateFeature;

    @Autowired
    public BackupsController(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
                             RestoreTaskService restoreTaskService, RestoreSourceService restoreSourceService,
                             FilesModelIO filesModelIO, FsrFeature fsrFeature, GenericVssFeature genericVssFeature,
                             HyperVFeature hyperVFeature, SystemStateFeature systemStateFeature) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.restoreTaskService = restoreTaskService;
        this.restoreSourceService = restoreSourceService;
        this.filesModelIO = filesModelIO;
        this.fsrFeature = fsrFeature;
        this.genericVssFeature = genericVssFeature;
        this.hyperVFeature = hyperVFeature;
        this.systemStateFeature = systemStateFeature;
    }

    @GetMapping("backups/dates")
    public String listBackups(@RequestParam(defaultValue = "false") boolean finalizePending,
                              @RequestParam Optional<String> alternateServer) {
        // finalizePending is false when the query leaves it out, and alternateServer is passed on
        // as empty when it is absent.
        return taskRegistry.queue("GetBackupDatesTask",
                taskBuilderFactory.builder(restoreTaskService.listBackups(finalizePending, alternateServer)));
    }

    /**
     * 404 until the backup has been prepared (its index folder holds it).
     */
    @GetMapping("backups/{date}")
    public ResponseEntity<BackupInfoExtended> getBackup(@PathVariable Instant date, @RequestParam BackupType backupType,
                                                        @RequestParam Optional<String> alternateServer) throws IOException {
        // The path argument is empty here, whereas getFiles passes the backup path from its
        // request body.
        Optional<BackupInfo> found = restoreSourceService.find(date, backupType, Optional.empty());
        if (found.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        BackupInfo backupInfo = found.get();
        BackupInfoExtended extended = new BackupInfoExtended();
        // The same mount filter runs twice: false keeps the paths that are not network paths for
        // the local part, and true keeps the network paths. A present selection is wrapped in its
        // transfer model, and an empty one stays empty.
        extended.setLocal(mounts(backupInfo, false).map(LocalTransferModel::new));
        extended.setNetwork(mounts(backupInfo, true).map(NetworkTransferModel::new));
        // Each feature loads its own part of the backup from the same BackupInfo.
        extended.setFsr(fsrFeature.loadFromBackup(backupInfo));
        extended.setVss(genericVssFeature.loadFromBackup(backupInfo));
        extended.setHyperV(hyperVFeature.loadFromBackup(backupInfo));
        extended.setSystemState(systemStateFeature.loadFromBackup(backupInfo));
        return ResponseEntity.ok(extended);
    }

    /**
     * The backup's local (or network) mounts as a selection; empty when it holds none.
     */
    private static Optional<SelectionModel> mounts(BackupInfo backupInfo, boolean network) {
        // A new editor on each call, so the local and network selections never share nodes.
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        // META mounts are dropped for both kinds, and every other mount goes to exactly one of the
        // two calls, depending on whether its path is a network path. Example: one local mount,
        // one network mount and one META mount give one inclusion root in each selection.
        backupInfo.getMounts().stream()
                .filter(m -> m.getType() != MountType.META && NetworkPath.isNetworkPath(m.getPath()) == network)
                .forEach(m -> editor.getLayerEditor(Authority.User).includeNode(m.getPath()));
        BasicSelectionModel model = editor.build();
        // A model with no inclusion roots means no mount matched, and that is reported as an empty
        // Optional rather than as an empty selection.
        return model.hasInclusionRoots() ? Optional.of(SelectionIO.save(model)) : Optional.empty();
    }

    @PostMapping("backups/{date}/browse")
    public String prepare(@PathVariable Instant date, @RequestParam BackupType backupType, @RequestParam String backupPath,
                          @RequestParam Optional<String> alternateServer) {
        // Queued the same way as the listing, under its own task name; the date, type, backup path
        // and alternateServer go to the restore task service unchanged.
        return taskRegistry.queue("RestoreSourcePreparationTask",
                taskBuilderFactory.builder(restoreTaskService.prepare(date, backupType, backupPath, alternateServer)));
    }

    @PostMapping("backups/{date}/browse/{source}/files")
    public FilesResponse getFiles(@PathVariable Instant date, @PathVariable String source,
                                  @RequestBody BackupFilesRequest request) throws IOException {
        // Only the literal sources local and networks are served; any other value answers 404
        // before the backup is looked up. After this check both values take the same path.
        if (!"local".equals(source) && !"networks".equals(source)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no source " + source);
        }
        // The lookup here uses the backup path from the body. It fails by throwing a 404 status
        // exception rather than by building a response, because this method returns a plain body.
        BackupInfo backupInfo = restoreSourceService.find(date, request.getBackupType(), Optional.of(request.getBackupPath()))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "backup not prepared"));
        // An empty selection, built from a fresh editor, is passed to getFiles, and its result is
        // converted into the response model.
        return new FilesResponse(filesModelIO.convert(
                restoreSourceService.getFiles(backupInfo, request.getPath(), new BasicLayeredSelectionModelEditor().build())));
    }
}
