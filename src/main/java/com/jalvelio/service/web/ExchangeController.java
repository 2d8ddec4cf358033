/*
 * Serves the Exchange feature under the exchange path prefix on top of the routes shared by
 * ApplicationFeatureController, overriding getTransferModel and getStatus. Both overrides read
 * from the feature field that the base class holds.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.exchange.ExchangeStatusTransferModel;
import com.jalvelio.service.exchange.ExchangeFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("exchange")
public class ExchangeController extends ApplicationFeatureController<ExchangeFeature> {

    @Autowired
    public ExchangeController(ExchangeFeature feature, TreePathFactory treePathFactory) {
        super(feature, treePathFactory);
    }

    @Override
    protected ExchangeTransferModel getTransferModel() {
        return feature.getTransferModel();
    }

    @Override
    public ExchangeStatusTransferModel getStatus() {
        // The status pairs the enabled and running flags; the running flag is also served on its
        // own at exchange/running.
        return new ExchangeStatusTransferModel(feature.isEnabled(), feature.isRunning());
    }

    @GetMapping("running")
    public boolean isRunning() {
        return feature.isRunning();
    }
}
