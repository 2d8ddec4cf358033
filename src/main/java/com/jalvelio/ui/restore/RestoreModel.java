/*
 * Spring-managed model behind the restore screens that turns UI requests into REST calls through
 * RestService. Listing, task, detail and cache calls first assert through UiPreconditions that
 * they run on a background thread, so callers must invoke them off the UI thread. Backup listing
 * and details append an alternate server only when the mirror model has one. Each restore method
 * builds a URI template and funnels through one private helper that serializes the selection,
 * posts it and returns the server's string reply.
 */
package com.jalvelio.ui.restore;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.settings.AccountSetting;
import com.jalvelio.ui.settings.ConnectedUiSettings;
import com.jalvelio.ui.settings.UiSnapshotDiskRestoreShowSetting;

import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class RestoreModel {
    private static final Logger log = LoggerFactory.getLogger(RestoreModel.class);

    private final UiPreconditions uiPreconditions;
    private final TreePathFactory treePathFactory;
    private final RestService restService;
    private final ConnectedUiSettings settings;
    private final AccountSetting accountSetting;
    private final UiSnapshotDiskRestoreShowSetting showSnapshotSetting;
    private final MirrorRestoreUIModel mirrorRestoreUIModel;
    private final InstantDataModel instantDataModel;

    @Autowired
    public RestoreModel(UiPreconditions uiPreconditions, TreePathFactory treePathFactory, RestService restService,
                        ConnectedUiSettings settings, AccountSetting accountSetting, UiSnapshotDiskRestoreShowSetting showSnapshotSetting,
                        InstantDataModel instantDataModel) {
        this.uiPreconditions = uiPreconditions;
        this.treePathFactory = treePathFactory;
        this.restService = restService;
        this.settings = settings;
        this.accountSetting = accountSetting;
        this.showSnapshotSetting = showSnapshotSetting;
        // MirrorRestoreUIModel is created here rather than injected, so each RestoreModel owns its
        // own instance, handed out through getMirrorRestoreUIModel.
        this.mirrorRestoreUIModel = new MirrorRestoreUIModel(accountSetting);
        this.instantDataModel = instantDataModel;
    }


    public TreePathFactory getTreePathFactory() { return this.treePathFactory; }

    public MirrorRestoreUIModel getMirrorRestoreUIModel() { return this.mirrorRestoreUIModel; }

    public InstantDataModel getInstantDataModel() {
        return this.instantDataModel;
    }

    Optional<AccountDto> getAccountInfo() { return accountSetting.getAccount(); }

    String listBackups() {
        // With a server set, for example "s1", this yields "&alternateServer=s1"; without one,
        // nothing is appended to the query.
        String serverString = this.mirrorRestoreUIModel.getServer().map(s -> "&alternateServer=" + s).orElse("");

        uiPreconditions.checkBackgroundThread();

        return restService.getForObject("backups/dates?finalizePending=false" + serverString, String.class);
    }

    public TaskStatus getStatus(String taskId) {
        uiPreconditions.checkBackgroundThread();

        return restService.getForObject("tasks/{taskID}/status", TaskStatus.class, taskId);
    }

    public TaskResult getResult(String taskId) {
        uiPreconditions.checkBackgroundThread();

        return restService.getForObject("tasks/{taskID}/result", TaskResult.class, taskId);
    }

    public void cancel(String taskId) {
        uiPreconditions.checkBackgroundThread();

        String result = restService.postForObject("tasks/{taskId}/cancel", "", String.class, taskId);

        log.info("Cancel task result: " + result);
    }

    boolean isSnapshotsShown() { return this.showSnapshotSetting.getValue(settings); }

    boolean isAccountSetupOk() { return this.accountSetting.isConnected(); }

    public AccountSetting getAccountSetting() { return accountSetting; }

    /**
     * Fetches details for one backup by date and type. A 404 is treated as having no details and
     * yields an empty BackupInfoExtended, while any other client error status is rethrown to the
     * caller.
     */
    BackupInfoExtended getBackupInfoExtended(BackupInfo backupInfo) {
        uiPreconditions.checkBackgroundThread();

        try {
            // The date's toString form is what fills the {date} path variable.
            String backupDateText = backupInfo.getDate().toString();
            String serverString = this.mirrorRestoreUIModel.getServer().map(s -> "&alternateServer=" + s).orElse("");

            return restService.getForObject("backups/{date}?backupType={backupType}" + serverString, BackupInfoExtended.class, backupDateText, backupInfo.getType());
        } catch (HttpClientErrorException ex) {
            if(ex.getStatusCode().value() != 404) {
                throw ex;
            }

            return new BackupInfoExtended();
        }
    }

    String restoreApplications(BackupInfo backupInfo, BasicSelectionModel applications) {
        String restoreUri = "restore/{date}/applications?backupType={backupType}&backupPath={backupPath}" +
                          "&verify={verify}&alternateServer={alternateServerString}";

        return restore(restoreUri, backupInfo, applications);
    }

    public String restoreSystemStateWriters(BackupInfo backupInfo, BasicSelectionModel databases, boolean restart) {
        String restoreUri = "restore/{date}/systemstate/writers?backupType={backupType}&backupPath={backupPath}" +
                "&verify={verify}&alternateServer={alternateServerString}&restart={restart}";

        return restore(restoreUri, backupInfo, databases, restart);
    }

    public String restoreSqlDatabases(BackupInfo backupInfo, BasicSelectionModel databases) {
        String restoreUri = "restore/{date}/microsoft/sql/databases?backupType={backupType}&backupPath={backupPath}" +
                "&verify={verify}&alternateServer={alternateServerString}";

        return restore(restoreUri, backupInfo, databases);
    }

    public String restoreExchangeDatabases(BackupInfo backupInfo, BasicSelectionModel databases) {
        String restoreUri = "restore/{date}/microsoft/exchange/databases?backupType={backupType}&backupPath={backupPath}" +
                "&verify={verify}&alternateServer={alternateServerString}";

        return restore(restoreUri, backupInfo, databases);
    }

    public String restoreHyperVVirtualMachines(BackupInfo backupInfo, BasicSelectionModel virtualMachines) {
        // Unlike the other restore templates, this one names no alternateServer variable, so the
        // mirror server setting does not appear in this request's URI.
        String restoreUri = "restore/{date}/microsoft/hyperv/virtualmachines?backupType={backupType}&backupPath={backupPath}" +
                "&verify={verify}";

        return restore(restoreUri, backupInfo, virtualMachines);
    }

    private String restore(String url, BackupInfo backupInfo, BasicSelectionModel model) {
        // Delegates with restart false; only the system-state writers restore passes its own
        // restart flag.
        return restore(url, backupInfo, model, false);
    }

    private String restore(String url, BackupInfo backupInfo, BasicSelectionModel model, boolean restart) {
        String backupDateText = backupInfo.getDate().toString();
        // Unlike the listing and detail requests, an absent mirror server becomes an empty value
        // here rather than leaving the parameter out.
        String alternateServerString = this.mirrorRestoreUIModel.getServer().orElse("");

        // Values are positional and follow the template order: date, backupType, backupPath,
        // verify (always false here), alternate server, restart.
        Object[] params = new Object[]{backupDateText, backupInfo.getType(), backupInfo.getPath(), false, alternateServerString, restart};
        // The selection is converted to its transfer schema with User authority and sent as the
        // POST body.
        SelectionModel txSelectionModel  = SelectionIO.save(model, Authority.User);

        return restService.postForObject(url, txSelectionModel, String.class, params);
    }

    /**
     * Posts with no body, using the date itself as the URI variable; the Boolean reply is
     * discarded.
     */
    void touchBackupIndex(Instant date) {
        uiPreconditions.checkBackgroundThread();

        restService.postForEntity("cache/backupIndex/{date}/touch", null, Boolean.class, date);
    }
}
