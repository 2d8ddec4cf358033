/*
 * Exposes three routes over the backup task service. One queues a manual backup; the other two
 * look up a task's session by its id and read or change that session's throttle. Both throttle
 * routes go through getSession, so a task without a session answers 404 on read and write alike.
 * The write route changes the throttle object taken from the session through its setters; nothing
 * else is called after them.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.dto.throttle.ThrottleRequest;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.service.backup.BackupTaskService;

import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts a backup now and reads or overrides the throttle of a running one.
 */
@RestController
public class BackupController {

    private final BackupTaskService backupTaskService;

    @Autowired
    public BackupController(BackupTaskService backupTaskService) {
        this.backupTaskService = backupTaskService;
    }

    @PostMapping("backups")
    public String backup() {
        // Queues with the MANUAL invocation type and sends back, as the body, the string that
        // queue returns.
        return backupTaskService.queue(BackupInvocationType.MANUAL);
    }

    /**
     * 404 when the task is not a running backup with a session.
     */
    @GetMapping("backups/tasks/{taskId}/throttle")
    public ResponseEntity<Throttle> getThrottle(@PathVariable String taskId) {
        // ResponseEntity.of answers 404 for an empty Optional and 200 with the throttle as body
        // for a present one.
        return ResponseEntity.of(backupTaskService.getSession(taskId).map(s -> s.getThrottle()));
    }

    /**
     * OVERRIDE sets the override speed; any other mode drops it, so the timetable applies again.
     */
    @PutMapping("backups/tasks/{taskId}/throttle")
    public ResponseEntity<Void> setThrottle(@PathVariable String taskId, @RequestBody ThrottleRequest request) {
        return backupTaskService.getSession(taskId).map(s -> {
            Throttle throttle = s.getThrottle();
            // The mode decides the speed. For OVERRIDE the request's speed is wrapped in an
            // OptionalLong; for any other mode the speed is cleared, so an old override speed is
            // not kept after a switch away from OVERRIDE. The request's speed is read only for
            // OVERRIDE.
            boolean override = request.getMode() == ThrottleMode.OVERRIDE;
            throttle.setOverrideSpeed(override ? OptionalLong.of(request.getOverrideSpeed()) : OptionalLong.empty());
            throttle.setMode(request.getMode());
            // 204 with no body when a session exists; the orElseGet branch answers 404 when it
            // does not.
            return ResponseEntity.noContent().<Void>build();
        }).orElseGet(() -> ResponseEntity.notFound().build());
    }
}
