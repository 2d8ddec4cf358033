/*
 * Operations a Hyper-V tree view asks of its controller: wiring the view and root, loading,
 * per-entry selection and forgetting, option refresh and context menus, plus the inherited offline
 * mode control.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.ui.vss.VssUiOfflineModeController;

public interface HyperVUiController extends VssUiOfflineModeController {

    void setView(HyperVUiView view);

    void init(HyperVUiRoot uiRoot);

    void loadModel();

    boolean isForgetSupported();

    boolean mayForget(HyperVUiTreeEntry entry);

    void include(HyperVUiTreeEntry entry);

    void exclude(HyperVUiTreeEntry entry);

    void remove(HyperVUiTreeEntry entry);

    void clear(HyperVUiTreeEntry entry);

    void forget(HyperVUiTreeEntry entry);

    void updateOptions();

    void showContextMenu(int x, int y, HyperVUiTreeEntry entry);
}
