package com.jalvelio.service.web;

import com.jalvelio.dto.insight.InsightScanTaskResult;
import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.insight.services.InsightScanTaskService;
import com.jalvelio.service.insight.services.InsightService;

import org.springframework.beans.factory.annotation.Autowired;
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
    private final ConfigSettingStore settingStore;

    @Autowired
    public InsightController(InsightService insightService, InsightScanTaskService scanTaskService,
            ConfigSettingStore settingStore) {
        this.insightService = insightService;
        this.scanTaskService = scanTaskService;
        this.settingStore = settingStore;
    }

    @GetMapping("scans/settings")
    public InsightTransferModel getSettings() {
        return insightService.getInsightSettings(settingStore);
    }

    @PutMapping("scans/settings")
    public void putSettings(@RequestBody InsightTransferModel model) {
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
        return scanTaskService.getTaskStatus()
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.noContent().build());
    }

    @PostMapping("scans/task/stop")
    public void stopTask() {
        scanTaskService.stopTask();
    }
}
