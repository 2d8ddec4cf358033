package com.jalvelio.service.web;

import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.service.proxy.ProxyModelFeatureService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The proxy the service connects through.
 */
@RestController
public class ProxyController {

    private final ProxyModelFeatureService proxyService;

    @Autowired
    public ProxyController(ProxyModelFeatureService proxyService) {
        this.proxyService = proxyService;
    }

    @GetMapping("proxy")
    public ProxyTransferModel getProxy() {
        return proxyService.getTransferModel();
    }

    @PutMapping("proxy")
    public void putProxy(@RequestBody ProxyTransferModel model) throws IOException {
        proxyService.setTransferModel(model);
    }
}
