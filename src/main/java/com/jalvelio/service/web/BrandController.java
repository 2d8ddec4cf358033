package com.jalvelio.service.web;

import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.dto.brand.BrandInformationDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The brand the service is shipped under, as read from brand.properties at start. Kept apart from
 * AppController so an unreadable brand file fails this route only, not the status the UI polls.
 */
@RestController
public class BrandController {

    private final BrandInformation brandInformation;

    @Autowired
    public BrandController(BrandInformation brandInformation) {
        this.brandInformation = brandInformation;
    }

    @GetMapping("brand")
    public BrandInformationDTO getBrand() {
        // Arguments go by position, so their order must match the BrandInformationDTO constructor.
        return new BrandInformationDTO(
                brandInformation.getBrandId(),
                brandInformation.getBrandName(),
                brandInformation.getBrandLongName(),
                brandInformation.getContactEmail(),
                brandInformation.getReplyToEmail(),
                brandInformation.getHomePage());
    }
}
