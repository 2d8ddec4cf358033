/*
 * Swing action that launches instant data for the backup currently selected elsewhere in the UI.
 * The constructor fills the label, mnemonic, tooltip and toolbar icon from resources and registers
 * on the event bus, so each BackupSelectedEvent replaces the stored backup date. When triggered,
 * the action passes that date, and itself, to InstantDataUiService, or, with no usable date, posts
 * an InstantDataLaunchEvent carrying a dialog for the UI to show.
 */
package com.jalvelio.ui.instantdata;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.restore.BackupSelectedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ActionEvent;
import java.time.Instant;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstantDataAction extends AbstractAction {

    private final StringResource strRes;
    private final InstantDataUiService instantDataUiService;
    private final EventBus eventBus;
    /**
     * Null whenever nothing is selected or the selection is not an online backup; hasDate relies
     * on this to pick the branch in actionPerformed.
     */
    private Instant backupDate;

    @Autowired
    InstantDataAction(StringResource strRes, InstantDataUiService instantDataUiService, UiImages uiImages, EventBus eventBus) {
        this.strRes = strRes;
        this.instantDataUiService = instantDataUiService;
        this.eventBus = eventBus;

        putValue(Action.NAME, strRes.getString("ui.aop.instantdata.heading"));
        // The mnemonic is the int code of the first character of the resource string, so that
        // string must not be empty or charAt throws.
        putValue(MNEMONIC_KEY, (int)strRes.getString("ui.menu.file.instantdata.mnemonic").charAt(0));
        putValue(Action.SHORT_DESCRIPTION, strRes.getString("ui.instant.data.tooltip"));
        putValue(Action.LARGE_ICON_KEY, uiImages.getIcon(UiImage.INSTANT_DATA_TB));

        // Without this registration updateButtonStatus is never called and backupDate stays null,
        // so every click would show the no-date dialog.
        eventBus.register(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action itself is handed over so the service can disable it during the launch and
        // enable it again when the launch ends.
        if(hasDate())
            instantDataUiService.launchInstantData(backupDate, this);
        else
            eventBus.post(new InstantDataLaunchEvent(new InstantDataNoDateView(strRes)));
    }

    boolean hasDate() {
        return backupDate != null;
    }

    @Subscribe
    private void updateButtonStatus(BackupSelectedEvent event) {
        Optional<BackupInfo> backupInfo = event.get();
        // Only ONLINE backups count: selecting a backup of any other type clears the date just as
        // an empty selection does. The action's enabled state is not touched here.
        boolean enabled = backupInfo.isPresent() && backupInfo.get().getType() == BackupType.ONLINE;
        this.backupDate = enabled ? backupInfo.get().getDate() : null;
    }

}
