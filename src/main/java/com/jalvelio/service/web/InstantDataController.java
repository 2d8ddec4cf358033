/*
 * Passes each instant data route straight to InstantDataService: two boolean checks, and a launch
 * that turns a request model into a launch model.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.instantdata.InstantDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Instant data: whether this machine can launch it and whether the account's licence has it.
 */
@RestController
public class InstantDataController {

    private final InstantDataService instantDataService;

    @Autowired
    public InstantDataController(InstantDataService instantDataService) {
        this.instantDataService = instantDataService;
    }

    @GetMapping("instantdata/supported")
    public boolean isSupported() {
        return instantDataService.isSupported();
    }

    @GetMapping("instantdata/licensed")
    public boolean isLicensed() {
        return instantDataService.isLicensed();
    }

    @PostMapping("instantdata/launch")
    public InstantDataLaunchModel launch(@RequestBody InstantDataLaunchRequestModel request) throws InstantDataService.InstantDataPrepareException {
        // An InstantDataPrepareException from preparing the launch is not caught here and leaves
        // the method to the web layer.
        return instantDataService.getInstantData(request);
    }
}
