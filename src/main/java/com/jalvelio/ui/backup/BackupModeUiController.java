/*
 * Runs backup-mode requests through AsyncRequestService and reports outcomes to caller-supplied
 * handlers instead of returning values. initialise fetches the features model and passes it to
 * successHandler, or passes the error to failureHandler. setFsrModel stores an FSR model and hands
 * a Boolean result to resultHandler.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.dto.features.FeaturesModel;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.ui.AsyncRequestService;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupModeUiController {

    private final BackupModeService service;
    private final AsyncRequestService asyncRequestService;

    @Autowired
    public BackupModeUiController(
            final BackupModeService service,
            final AsyncRequestService asyncRequestService) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
    }

    void initialise(
            Consumer<FeaturesModel> successHandler,
            Consumer<Throwable> failureHandler) {
        asyncRequestService.doRequestForObject(service::getFeatures, successHandler, failureHandler);
    }

    /**
     * The lambda only defers the service call, so AsyncRequestService decides when and where it
     * runs.
     */
    void setFsrModel(final FsrTransferModel fsrModel, final Consumer<Boolean> resultHandler) {
        asyncRequestService.doCommand(() -> service.setFsrModel(fsrModel), resultHandler);
    }

}
