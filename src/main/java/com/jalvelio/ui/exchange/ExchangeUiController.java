/*
 * Contract the Exchange view uses to drive the tree: register the view, initialise from a root,
 * load the model, apply or forget per-entry rules, refresh options and show the context menu, plus
 * the offline mode control it inherits.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.ui.vss.VssUiOfflineModeController;

interface ExchangeUiController extends VssUiOfflineModeController {
    void setView(ExchangeUiView view);

    void init(ExchangeUiRoot model);

    void loadModel();

    boolean isForgetSupported();

    boolean mayForget(ExchangeUiTreeEntry entry);

    void include(ExchangeUiTreeEntry entry);

    void exclude(ExchangeUiTreeEntry entry);

    void remove(ExchangeUiTreeEntry entry);

    void clear(ExchangeUiTreeEntry entry);

    void forget(ExchangeUiTreeEntry entry);

    void updateOptions();

    void showContextMenu(int x, int y, ExchangeUiTreeEntry selected);
}
