package com.jalvelio.service.web;

import com.jalvelio.dto.files.FilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.service.files.model.FilesModelIO;
import com.jalvelio.service.local.LocalFeatureService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The local files of this machine, one folder at a time, with their backup selection state, for the
 * UI's backup selection tree.
 */
@RestController
public class LocalFilesController {

    private final LocalFeatureService localFeatureService;

    private final FilesModelIO filesModelIO;

    @Autowired
    public LocalFilesController(LocalFeatureService localFeatureService, FilesModelIO filesModelIO) {
        this.localFeatureService = localFeatureService;
        this.filesModelIO = filesModelIO;
    }

    @PostMapping("local/files")
    public FilesResponse getFiles(@RequestBody FilesRequest request) {
        return new FilesResponse(filesModelIO.convert(localFeatureService.buildModel(request.getPath())));
    }
}
