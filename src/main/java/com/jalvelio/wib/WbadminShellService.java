/*
 * Spring component that holds the string resource, thread control and shell factory a WbadminShell
 * needs, so callers get a fresh shell per call.
 */
package com.jalvelio.wib;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.thread.ThreadControl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WbadminShellService {

    private final StringResource strRes;
    private final ThreadControl threadControl;
    private final ShellFactory shellFactory;

    @Autowired
    public WbadminShellService(
            StringResource strRes, ThreadControl threadControl,
            ShellFactory shellFactory) {

        this.strRes = strRes;
        this.threadControl = threadControl;
        this.shellFactory = shellFactory;
    }

    /**
     * Each call builds a new shell wrapper and a new underlying shell; the caller owns it and must
     * close it.
     */
    WbadminShell newShell() {
        return new WbadminShell(strRes, threadControl, shellFactory);
    }
}
