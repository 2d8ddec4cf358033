/*
 * Each route passes its query parameters to one FileBrowseService method and returns that method's
 * result unchanged; the controller holds no state besides the service. Files and folders are
 * addressed by plain strings taken from the query.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.service.browse.FileBrowseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * This machine's file system for the UI's file chooser, which browses the service's machine rather
 * than its own.
 */
@RestController
public class BrowseController {

    private final FileBrowseService fileBrowseService;

    @Autowired
    public BrowseController(FileBrowseService fileBrowseService) {
        this.fileBrowseService = fileBrowseService;
    }

    @GetMapping("browse/file")
    public FileDesc getFile(@RequestParam("id") String id) {
        return fileBrowseService.getFile(id);
    }

    @GetMapping("browse/files")
    public List<FileDesc> getFiles(@RequestParam("id") String id) {
        return fileBrowseService.getFiles(id);
    }

    @GetMapping("browse/roots")
    public List<FileDesc> getRoots() {
        return fileBrowseService.getRoots();
    }

    @GetMapping("browse/child")
    public FileDesc getChild(@RequestParam("parent") String parent, @RequestParam("fileName") String fileName) {
        // The child is looked up from the parent's string plus a bare file name, so only the
        // parent's string is needed for it.
        return fileBrowseService.getChild(parent, fileName);
    }

    @GetMapping("browse/parent")
    public boolean isParent(@RequestParam("folder") String folder, @RequestParam("file") String file) {
        // The bare true or false is the whole response body; which relation counts as parent is
        // decided by the service.
        return fileBrowseService.isParent(folder, file);
    }

    @GetMapping("browse/homeDirectory")
    public FileDesc getHomeDirectory() {
        // The home and default directory routes take no parameters and each yields a single
        // FileDesc.
        return fileBrowseService.getHomeDirectory();
    }

    @GetMapping("browse/defaultDirectory")
    public FileDesc getDefaultDirectory() {
        return fileBrowseService.getDefaultDirectory();
    }
}
