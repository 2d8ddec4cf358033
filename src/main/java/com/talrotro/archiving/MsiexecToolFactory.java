/*
 * Spring component that holds the collaborators MsiexecTool needs and hands out a new tool on each
 * create call. Every tool it creates shares the same log-path source.
 */
package com.talrotro.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.thread.ThreadControl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsiexecToolFactory {

    private final StringResource strRes;
    private final ThreadControl threadControl;
    private final ShellFactory shellFactory;
    private MsiexecToolLogPath logPath;

    @Autowired
    MsiexecToolFactory(StringResource strRes, ThreadControl threadControl, ShellFactory shellFactory, MsiexecToolLogPath logPath) {
        this.strRes = strRes;
        this.threadControl = threadControl;
        this.shellFactory = shellFactory;
        this.logPath = logPath;
    }

    /**
     * Returns a fresh tool on each call, so callers never share one tool instance.
     */
    public MsiexecTool create() {
        return new MsiexecTool(strRes, threadControl, shellFactory, logPath);
    }
}
