/*
 * View contract for restore setup: display, close, errors, destination queries, model binding and
 * saving.
 */
package com.jalvelio.ui.restore.setup;

interface RestoreSetupView {

    void display();

    void close();

    void error(String message);

    String getRestorePath();

    boolean isOriginalTargetSelected();

    void setRestoreEnabled(boolean enabled);

    void bind(RestoreSetupModel model);

    void save();

}
