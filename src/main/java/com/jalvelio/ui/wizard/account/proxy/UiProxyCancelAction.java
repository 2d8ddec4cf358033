/*
 * Cancel button action for the proxy sub-dialog, labelled from a string resource; it closes no
 * window itself.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class UiProxyCancelAction extends AbstractAction {

    private final EventBus eventBus;

    @Autowired
    UiProxyCancelAction(StringResource strRes, EventBus eventBus) {
        super(strRes.getString("ui.cancel"));
        this.eventBus = eventBus;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only a close event is posted. The dialog content view, once registered on the bus,
        // disposes its parent dialog when it receives it.
        eventBus.post(new UiProxyCloseEvent());
    }
}
