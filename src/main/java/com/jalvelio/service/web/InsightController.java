package com.jalvelio.service.web;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.insight.AnalysisTaskInvocationType;
import com.jalvelio.service.insight.ScanAnalysisTaskService;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Insight scans: their settings and the scan task that may be running.
 */
@RestController
public class InsightController {

    private final InsightService insightService;
    private final InsightScanTaskService scanTaskService;
    /**
     * Fetched only once a scan may be queued.
     */
    private final ObjectProvider<ScanAnalysisTaskService> scanAnalysisTaskService;
    private final ConfigSettingStore settingStore;
    private final InsightService.LicensedCheck licensedCheck;
    private final StringResource strRes;

    @Autowired
    public InsightController(InsightService insightService, InsightScanTaskService scanTaskService,
            ObjectProvider<ScanAnalysisTaskService> scanAnalysisTaskService, ConfigSettingStore settingStore,
            InsightService.LicensedCheck licensedCheck, StringResource strRes) {
        this.insightService = insightService;
        this.scanTaskService = scanTaskService;
        this.scanAnalysisTaskService = scanAnalysisTaskService;
        this.settingStore = settingStore;
        this.licensedCheck = licensedCheck;
        this.strRes = strRes;
    }

    /**
     * Queues an insight scan ("ScanAnalysisTask") and answers its task id. A scan that cannot be
     * queued answers 202 with the reason as its body, which the UI shows: the account's licence
     * lacks insight, or a scan already runs.
     */
    @PostMapping("scans")
    public ResponseEntity<String> queueScan() {
        // The licence is checked first, so an unlicensed account gets that reason even while a
        // scan runs.
        if (!licensedCheck.check()) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(strRes.getString("insight.scan.not.licensed"));
        }
        if (scanTaskService.isTaskRunning()) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).body(strRes.getString("insight.scan.already.running"));
        }
        // Only here is the task service fetched; getObject throws when no bean can be provided.
        // The body is the queued task's id.
        return ResponseEntity.ok(scanAnalysisTaskService.getObject().queue(AnalysisTaskInvocationType.MANUAL));
    }

    @GetMapping("scans/settings")
    public InsightTransferModel getSettings() {
        return insightService.getInsightSettings(settingStore);
    }

    @PutMapping("scans/settings")
    public void putSettings(@RequestBody InsightTransferModel model) {
        // Set and commit happen under the store's lock, so no other writer locking the same store
        // can commit between them.
        synchronized (settingStore) {
            insightService.setInsightSettings(model, settingStore);
            settingStore.commit();
        }
    }

    /**
     * Always a body: the UI unboxes it.
     */
    @GetMapping("scans/task/running")
    public boolean isTaskRunning() {
        return scanTaskService.isTaskRunning();
    }

    /**
     * @return the running scan's progress, or 204 when no scan runs
     */
    @GetMapping("scans/task/status")
    public ResponseEntity<InsightScanTaskResult> getTaskStatus() {
        // An empty Optional means no scan runs, and the answer is then 204 with no body.
        return scanTaskService.getTaskStatus()
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping("scans/task/stop")
    public void stopTask() {
        // Asks the task service to stop; what happens with no running task is left to that
        // service.
        scanTaskService.stopTask();
    }
}
