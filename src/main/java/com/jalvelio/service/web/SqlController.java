/*
 * Exposes the SQL feature under sql; the base class supplies the shared feature endpoints and this
 * class supplies only the transfer model and the status.
 */
package com.jalvelio.service.web;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.sql.SqlStatusTransferModel;
import com.jalvelio.service.sql.SqlFeature;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("sql")
public class SqlController extends ApplicationFeatureController<SqlFeature> {

    @Autowired
    public SqlController(SqlFeature feature, TreePathFactory treePathFactory) {
        super(feature, treePathFactory);
    }

    @Override
    protected SqlTransferModel getTransferModel() {
        return feature.getTransferModel();
    }

    @Override
    public SqlStatusTransferModel getStatus() {
        // The status is built anew on each call from the feature's enabled and running flags, in
        // that order.
        return new SqlStatusTransferModel(feature.isEnabled(), feature.isRunning());
    }
}
