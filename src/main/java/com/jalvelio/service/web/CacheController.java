package com.jalvelio.service.web;

import com.jalvelio.backup.BackupCacheService;
import com.jalvelio.dto.cache.IndexInfoDto;

import java.io.IOException;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The local cache of backup indexes of the account.
 */
@RestController
public class CacheController {

    private final BackupCacheService backupCacheService;

    @Autowired
    public CacheController(BackupCacheService backupCacheService) {
        this.backupCacheService = backupCacheService;
    }

    @GetMapping("cache/indexSettings")
    public IndexInfoDto getIndexInfo() throws IOException {
        // Count and size come from two separate calls, so they can disagree if the cache changes
        // between them.
        return new IndexInfoDto(backupCacheService.getIndexCount(), backupCacheService.getIndexSize());
    }

    /**
     * Marks the cached index of the backup as used, so index cleanup keeps it longer.
     *
     * @param date the backup date as an ISO instant
     */
    @PostMapping("cache/backupIndex/{date}/touch")
    public boolean touchBackupIndex(@PathVariable("date") Instant date) {
        // A date that is not an ISO instant fails binding with 400 before this runs.
        return backupCacheService.touchBackupIndex(date);
    }
}
