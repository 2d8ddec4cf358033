/*
 * Builds the window title from the brand's short title, wrapped in the "ui.remote.title" format
 * when the UI runs remotely.
 */
package com.jalvelio.ui.main;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.RemoteUI;
import com.jalvelio.ui.model.UiBrand;

class WindowTitleFactory {

    private WindowTitleFactory() {
    }

    static String getWindowTitle(StringResource strRes, UiBrand brand) {
        if (RemoteUI.isRemoteUI()) {
            return strRes.format("ui.remote.title", brand.getShortTitle());
        }
        return brand.getShortTitle();
    }
}
