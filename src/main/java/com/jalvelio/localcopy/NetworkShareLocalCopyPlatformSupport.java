package com.jalvelio.localcopy;

import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Local copies can be written under any local path, and under a network share where the local
 * copy feature supports shares (Windows).
 */
@Component
class NetworkShareLocalCopyPlatformSupport implements LocalCopyPlatformSupport {

    private final LocalCopyFeatureService localCopyFeatureService;

    @Autowired
    NetworkShareLocalCopyPlatformSupport(LocalCopyFeatureService localCopyFeatureService) {
        this.localCopyFeatureService = localCopyFeatureService;
    }

    @Override
    public boolean isSupported(Path path) {
        // The path is made absolute first, so a relative path is judged by where it resolves.
        // Against a network working directory it counts as a network path. When shares are
        // supported, every path passes.
        return localCopyFeatureService.isNetworkShareSupported()
                || !NetworkPath.isNetworkPath(path.toAbsolutePath().toString());
    }
}
