/*
 * Reads the global exclusions as one combined model and writes only the user part, after
 * validation, through the exclusions feature service. The read of all exclusions calls the
 * profiled route's own method, so both answers carry the same profiled part.
 */
package com.jalvelio.service.web;

import com.jalvelio.dto.exclusions.ExclusionsTransferModel;
import com.jalvelio.dto.exclusions.ProfiledExclusionsTransferModel;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.dto.exclusions.UserExclusionsTransferModel;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;
import com.jalvelio.validation.BeanValidationRestHelper;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.validation.Validator;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Global exclusions: the user's own and those the profile sets.
 */
@RestController
public class ExclusionsController {

    private final ExclusionsFeatureService exclusionsService;
    /**
     * Selected by the mvcValidator name, so this specific Validator bean is injected; only
     * putUserExclusions uses it.
     */
    private final Validator validator;

    @Autowired
    public ExclusionsController(ExclusionsFeatureService exclusionsService,
            @Qualifier("mvcValidator") Validator validator) {
        this.exclusionsService = exclusionsService;
        this.validator = validator;
    }

    @GetMapping("exclusions")
    public ExclusionsTransferModel getExclusions() {
        UserExclusionsModel user = exclusionsService.getUserExclusions();
        // The six values of the user model are copied one by one in the order the constructor
        // takes them: the file flag and list, the folder flag and list, then the before-date flag
        // and date.
        return new ExclusionsTransferModel.Builder(new UserExclusionsTransferModel(
                user.isFileExclusionsEnabled(),
                user.getFileExclusions(),
                user.isFolderExclusionsEnabled(),
                user.getFolderExclusions(),
                user.isFileExclusionsBeforeDateEnabled(),
                user.getExcludeFilesBeforeDate()))
                .setProfiledExclusions(getProfiledExclusions())
                .build();
    }

    @GetMapping("exclusions/profiled")
    public ProfiledExclusionsTransferModel getProfiledExclusions() {
        // The profiled exclusions and the profiled before-date come from two separate service
        // calls.
        return new ProfiledExclusionsTransferModel(exclusionsService.getProfiledExclusions(),
                exclusionsService.getProfiledFileExclusionBeforeDate());
    }

    /**
     * The model is validated first (400 with the invalid fields); with validateOnly nothing is
     * stored. A plain RequestMapping, as the validation helper finds the method by it.
     */
    @RequestMapping(value = "exclusions/user", method = RequestMethod.PUT)
    public void putUserExclusions(@RequestBody UserExclusionsTransferModel model,
            @RequestParam(value = "validateOnly", defaultValue = "false") boolean validateOnly)
            throws MethodArgumentNotValidException, IOException {
        // Validation always runs, whatever validateOnly is, and a failure throws before anything
        // is stored.
        BeanValidationRestHelper.validate(validator, ExclusionsController.class, model, 0);
        if (!validateOnly) {
            // Reached only with a valid model and validateOnly false; an IOException from storing
            // propagates.
            exclusionsService.setModel(model);
        }
    }
}
