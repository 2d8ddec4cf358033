package com.jalvelio.ui.filechooser;

import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;

import java.io.File;
import java.util.Arrays;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RestrictedDelegatingFileSystemView extends DelegatingFileSystemView {

    private File[] rootDirectory; // browsing is restricted to this root

    public RestrictedDelegatingFileSystemView(RestEndPoint restEndPoint, RestTemplate restTemplate, RestErrorInfoUtilities restErrorInfoUtilities, UiImages uiImages) {
        super(restEndPoint, restTemplate, restErrorInfoUtilities, uiImages);
    }

    void setRootDirectory(File rootDirectory) {
        // The root is resolved through the superclass so it matches the files the view hands out.
        // This must be called before any other method, since they all read rootDirectory.
        this.rootDirectory = new File[] { super.createFileObject(rootDirectory.getPath()) };
    }

    @Override
    public boolean isRoot(File f) {
        // Only the configured root counts as a root, compared by File.equals.
        return Arrays.stream(rootDirectory).anyMatch(root -> root.equals(f));
    }

    @Override
    public File[] getRoots() {
        return Arrays.stream(rootDirectory).map(k -> createFileObject(k.getPath())).toArray(File[]::new);
    }

    @Override
    public File createNewFolder(File containingDir) {
        // creating folders is not supported
        return null;
    }

    @Override
    public File getHomeDirectory() {
        // Home and default directory are always the restricted root.
        return rootDirectory[0];
    }

    @Override
    public File getDefaultDirectory() {
        return getHomeDirectory();
    }

    @Override
    public Boolean isTraversable(File f) {
        // Only the root directory and directories below it can be traversed. The prefix is matched
        // up to a path separator, so a sibling such as "/data2" does not pass for the root "/data".
        String root = getHomeDirectory().getPath();
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return f.isDirectory() && (f.getPath().equals(root) || f.getPath().startsWith(prefix));
    }
}
