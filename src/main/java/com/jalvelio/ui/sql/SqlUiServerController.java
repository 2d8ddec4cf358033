/*
 * Declares the commands the SQL Server view sends to its controller: wiring the view and model,
 * loading, checking and performing forget, selection edits, refreshing options and showing the
 * context menu, plus the inherited offline-mode control.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.vss.VssUiOfflineModeController;

/** Controller issuing all commands for the Sql Server mode in the UI. */
interface SqlUiServerController extends VssUiOfflineModeController {
    void setView(SqlUiView view);

    void init(SqlUiRoot model);

    void loadModel();

    boolean isForgetSupported();

    boolean mayForget(SqlUiTreeEntry entry);

    void include(SqlUiTreeEntry entry);

    void exclude(SqlUiTreeEntry entry);

    void remove(SqlUiTreeEntry entry);

    void clear(SqlUiTreeEntry entry);

    void forget(SqlUiTreeEntry entry);

    void updateOptions();

    void showContextMenu(int x, int y, SqlUiTreeEntry entry);
}
