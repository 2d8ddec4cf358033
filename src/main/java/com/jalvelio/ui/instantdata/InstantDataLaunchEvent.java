/*
 * Bus event that carries a no-date dialog; a subscriber calls show with its own window as the
 * dialog's owner.
 */
package com.jalvelio.ui.instantdata;

import javax.swing.JFrame;

public class InstantDataLaunchEvent {

    private final InstantDataNoDateView noDateView;

    public InstantDataLaunchEvent(InstantDataNoDateView noDateView) {
        this.noDateView = noDateView;
    }

    public void show(JFrame owner) {
        noDateView.show(owner);
    }
}
