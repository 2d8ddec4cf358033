/*
 * Builds a radio submenu with two items for the offline retention option of a context-menu entry.
 * It appends the submenu, after a separator, to the shared popup menu. The entry's ToSettable
 * property is first converted by the controller, so clicks pass through the controller's command
 * handling. The mode is read once at layout time and decides which item is selected and whether
 * both items are enabled. Sources without the property add nothing.
 */
package com.jalvelio.ui.vss;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Adds the offline retention submenu (retain / remove) to a context menu, for an entry that carries
 * the offline mode property. The items are disabled while busy, before the mode is known and when
 * a profile sets the mode.
 */
public class VssUiOfflineModePopupMenuLayout {
    private final StringResource strRes;
    private final PopupMenuView popupMenu;
    private final UiBusyProperty busy;
    private final VssUiOfflineModeController controller;
    private final UiText menuText;
    private final TelemetryOperations telemetry;

    public VssUiOfflineModePopupMenuLayout(StringResource strRes, PopupMenuView popupMenu, UiBusyProperty busy,
                                           VssUiOfflineModeController controller, UiText menuText,
                                           TelemetryOperations telemetry) {
        this.strRes = strRes;
        this.popupMenu = popupMenu;
        this.busy = busy;
        this.controller = controller;
        this.menuText = menuText;
        this.telemetry = telemetry;
    }

    public void layout(VssUiOfflineModePropertySource source) {
        Optional<VssUiOfflineModeProperty.ToSettable> property = source.getOfflineModeProperty();
        if (!property.isPresent()) {
            return;
        }
        // Converted on every layout, so the Settable the menu items call is the one the controller
        // produced.
        VssUiOfflineModeProperty.Settable settable = controller.toSettableOfflineModeProperty(property.get());
        VssUiOfflineMode mode = settable.get();
        // Both items share one enabled state. For example, busy=false with a profiled mode gives
        // false, and so does DISABLED, whose enabled flag is false.
        boolean enabled = !busy.get() && mode.isChangeable();

        JMenu menu = new JMenu(menuText.toText(strRes));
        menu.add(item(settable, mode, VssUiOfflineMode.Option.RETAIN, "ui.vss.offline.retention.retain", enabled));
        menu.add(item(settable, mode, VssUiOfflineMode.Option.REMOVE, "ui.vss.offline.retention.remove", enabled));
        // Only the profiled case gets an explanatory tooltip; items disabled because of busy state
        // or an unknown mode get no hint.
        if (mode.isProfiled()) {
            menu.setToolTipText(strRes.getString("ui.vss.offline.retention.profiled"));
        }

        popupMenu.addSeparator();
        popupMenu.add(menu);
    }

    private JRadioButtonMenuItem item(VssUiOfflineModeProperty.Settable settable, VssUiOfflineMode mode,
                                      VssUiOfflineMode.Option option, String key, boolean enabled) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(strRes.getString(key));
        // Only a known mode marks an item as selected; for DISABLED, whose option is RETAIN,
        // neither item appears selected.
        if (mode.isEnabled() && mode.getOption() == option) {
            popupMenu.showSelected(item);
        }
        // Disabled items still get their listener; enabling alone decides whether a click can
        // reach it.
        item.setEnabled(enabled);
        item.addActionListener(e -> {
            // Telemetry is recorded for every click, whatever set then does with the option. The
            // event name is built with Locale.ROOT, so RETAIN gives "vss offline retention retain"
            // under any default locale, including ones with special rules for the letter I.
            settable.set(option);
            telemetry.trackEvent("vss offline retention " + option.name().toLowerCase(Locale.ROOT),
                    Collections.emptyMap(), Collections.emptyMap());
        });
        return item;
    }
}
