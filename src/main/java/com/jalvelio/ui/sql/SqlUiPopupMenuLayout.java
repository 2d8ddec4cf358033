/*
 * Builds the context menu for one SQL tree entry as a visitor. Root, server, instance and database
 * entries all get the same include, exclude, clear and remove items. The root also gets the
 * offline-retention items from a VssUiOfflineModePopupMenuLayout. Every menu action is sent to the
 * SqlUiServerController, and whether an item is enabled depends on the shared busy property, the
 * entry's rule and the controller.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModePopupMenuLayout;
import com.talrotro.telemetry.TelemetryOperations;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

class SqlUiPopupMenuLayout implements SqlUiTreeEntryVisitor
{
    private final StringResource strRes;
    private final PopupMenuView popupMenu;
    private final SqlUiServerController controller;
    private final UiBusyProperty busy;
    private final VssUiOfflineModePopupMenuLayout offlineModePopupMenuLayout;

    SqlUiPopupMenuLayout(StringResource strRes, TelemetryOperations telemetry, PopupMenuView popupMenu, UiBusyProperty busy,
                         SqlUiServerController controller)
    {
        this.strRes = strRes;
        this.popupMenu = popupMenu;
        this.busy = busy;
        this.controller = controller;
        this.offlineModePopupMenuLayout = new VssUiOfflineModePopupMenuLayout(strRes, popupMenu, busy,
                controller, UiText.resource("ui.sql.offline.retention.menu"), telemetry);
    }

    /**
     * Include and exclude work as toggles: the listeners read the captured rule at click time, so
     * clicking include on an entry the user already included calls controller.remove, and
     * otherwise it calls include; exclude works the same way.
     */
    private void apply(SqlUiTreeEntry entry)
    {
        JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
        JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
        JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
        JMenuItem forget = new JMenuItem(strRes.getString("ui.remove"));
        TreeUiRule rule = entry.getRule();

        include.addActionListener(e ->
        {
            if (rule.isUserIncluded())
                controller.remove(entry);
            else
                controller.include(entry);
        });
        exclude.addActionListener(e ->
        {
            if (rule.isUserExcluded())
                controller.remove(entry);
            else
                controller.exclude(entry);
        });
        clear.addActionListener(e -> controller.clear(entry));
        forget.addActionListener(e -> controller.forget(entry));
        // While busy, all four items are disabled. Otherwise an overruled rule disables include,
        // exclude and clear, but forget still depends only on controller.mayForget.
        if (busy.get())
        {
            include.setEnabled(false);
            exclude.setEnabled(false);
            clear.setEnabled(false);
            forget.setEnabled(false);
        }
        else
        {
            if (rule.isOverruled())
            {
                include.setEnabled(false);
                exclude.setEnabled(false);
                clear.setEnabled(false);
            }
            forget.setEnabled(controller.mayForget(entry));
        }

        if (rule.isUserIncluded())
            popupMenu.showIncluded(include);
        if (rule.isUserExcluded())
            popupMenu.showExcluded(exclude);

        popupMenu.add(include);
        popupMenu.add(exclude);
        // Items are always created and wired, but clear is added only if the entry supports it,
        // and forget only if the controller does, after a separator.
        if (entry.isClearSupported())
            popupMenu.add(clear);

        if (controller.isForgetSupported())
        {
            popupMenu.addSeparator();
            popupMenu.add(forget);
        }
    }

    @Override
    public void visit(SqlUiRoot root)
    {
        // The root's offline-retention items are laid out after its standard items.
        apply(root);
        offlineModePopupMenuLayout.layout(root);
    }

    @Override
    public void visit(SqlUiServer server)
    {
        apply(server);
    }

    @Override
    public void visit(SqlUiInstance instance)
    {
        apply(instance);
    }

    @Override
    public void visit(SqlUiDatabase database)
    {
        apply(database);
    }
}
