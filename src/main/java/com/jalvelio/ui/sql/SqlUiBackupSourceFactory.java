/*
 * Spring component that fills the one injected view with the root entry the backup service builds
 * from a transfer model, then returns that view.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.dto.sql.SqlTransferModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiBackupSourceFactory {
    private final SqlUiView view;
    private final SqlUiServerBackupService service;

    @Autowired
    public SqlUiBackupSourceFactory(SqlUiView view, SqlUiServerBackupService service) {
        this.view = view;
        this.service = service;
    }

    /**
     * The view is a single shared field, so each call replaces the model shown by any earlier
     * caller.
     */
    public SqlUiView create(SqlTransferModel model) {
        view.setModel(service.getSqlUiRoot(model));

        return view;
    }
}
