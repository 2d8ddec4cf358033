/*
 * Routes table-entry operations to one of two backing services by path kind: entries that
 * NetworkPath.isNetworkPath accepts go to the network service, and all others go to the local one.
 * Each bulk operation splits the incoming list and then calls the same operation on the local
 * service first and the network service second. Both calls get the same succeeded and failed
 * lists, so their results build up in one place. Single-entry queries reuse the same split on a
 * one-element list, so only the service that owns the entry's path sees it.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.NetworkPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SizeUiTableService implements FilesUiTableService {

    /**
     * Held as the interface type so SplitResult can carry either service, while the constructor
     * still requires the concrete local and network beans.
     */
    private final FilesUiTableService localService;
    private final FilesUiTableService networkService;

    @Autowired
    SizeUiTableService(FilesUiLocalBackupService localService, FilesUiNetworkBackupService networkService) {
        this.localService = localService;
        this.networkService = networkService;
    }

    /**
     * Always returns exactly two results, local first and then network, and either list may be
     * empty; the callers still invoke the service with an empty list. The predicate runs twice per
     * entry, once for each pass.
     */
    private List<SplitResult> split(List<? extends FilesUiTableEntry> entries) {
        Predicate<FilesUiTableEntry> predicate = e -> NetworkPath.isNetworkPath(e.getPath());
        List<? extends FilesUiTableEntry> localEntries = entries.stream()
                .filter(predicate.negate())
                .collect(Collectors.toList());
        List<? extends FilesUiTableEntry> networkEntries = entries.stream()
                .filter(predicate)
                .collect(Collectors.toList());
        return Arrays.asList(new SplitResult(localService, localEntries),
                new SplitResult(networkService, networkEntries));
    }

    @Override
    public void include(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        for (SplitResult result : split(entries)) {
            result.getService().include(result.getEntries(), succeeded, failed);
        }
    }

    @Override
    public void exclude(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        for (SplitResult result : split(entries)) {
            result.getService().exclude(result.getEntries(), succeeded, failed);
        }
    }

    @Override
    public void remove(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        for (SplitResult result : split(entries)) {
            result.getService().remove(result.getEntries(), succeeded, failed);
        }
    }

    @Override
    public void clear(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded, List<FilesUiTableEntry> failed) {
        for (SplitResult result : split(entries)) {
            result.getService().clear(result.getEntries(), succeeded, failed);
        }
    }

    private static class SplitResult {

        private final FilesUiTableService service;
        private final List<? extends FilesUiTableEntry> entries;

        SplitResult(FilesUiTableService service, List<? extends FilesUiTableEntry> entries) {
            this.service = service;
            this.entries = entries;
        }

        public FilesUiTableService getService() {
            return service;
        }

        public List<? extends FilesUiTableEntry> getEntries() {
            return entries;
        }
    }

    @Override
    public boolean isShowSupported(FilesUiTableEntry entry) {
        boolean supported = true;
        // A one-element list splits into one non-empty result and one empty result, so the inner
        // loop runs once in total. The flag starts true, so the empty side leaves it unchanged and
        // only the owning service decides.
        for (SplitResult result : split(Collections.singletonList(entry))) {
            for (FilesUiTableEntry e : result.getEntries()) {
                supported &= result.getService().isShowSupported(e);
            }

        }
        return supported;
    }

    @Override
    public void show(FilesUiTableEntry entry) {
        for (SplitResult result : split(Collections.singletonList(entry))) {
            for (FilesUiTableEntry e : result.getEntries()) {
                result.getService().show(e);
            }
        }
    }
}
