/*
 * Connects the metered-connection setting in its UI model to a checkbox view. The view hands
 * itself in through setView. load copies the model's support, profiling and selection state into
 * the view, and saveToUiModel writes the choice back only when it differs from what load read.
 * setView must run before load or saveToUiModel, because both call the view.
 */
package com.jalvelio.ui.options.pages.meteredConnections;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.options.models.MeteredConnectionsUiModel;

import javax.swing.JPanel;

public class MeteredConnectionsController {
    private MeteredConnectionsView view;
    private final MeteredConnectionsUiModel meteredConnectionsModel;
    private final StringResource strRes;
    /**
     * Selection read from the model during load, which saveToUiModel compares against; it stays
     * false if load took the unsupported branch.
     */
    private boolean checkBoxValue;

    public MeteredConnectionsController(MeteredConnectionsUiModel meteredConnectionsModel, StringResource strRes) {
        this.meteredConnectionsModel = meteredConnectionsModel;
        this.strRes = strRes;
    }

    public void load() {
        if (meteredConnectionsModel.isMeteredConnectionSupported()) {
            if (meteredConnectionsModel.isProfiled()) {
                view.setCheckBoxEnabled(false);
                view.setCheckBoxTooltip(strRes.getString("ui.acp.metered.checkbox.profiled.tooltip"));
            }
            checkBoxValue = meteredConnectionsModel.isSelected();
            view.setCheckBoxSelectedStatus(checkBoxValue);
        } else {
            // When the feature is unsupported, the section's children are removed rather than
            // disabled.
            view.removeAll();
        }
    }

    public void setView(MeteredConnectionsView view) {
        this.view = view;
    }

    public JPanel getView() {
        return view;
    }

    public void saveToUiModel() {

        boolean checkBoxStatus = view.getCheckBoxSelectedStatus();
        if (this.checkBoxValue != checkBoxStatus)
            meteredConnectionsModel.changeMeteredConnectionSetting(checkBoxStatus);
    }
}
