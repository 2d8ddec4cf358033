/*
 * A command that reports whether it is a reconnect and, when invoked, returns a
 * CreateAccountResult.
 */
package com.jalvelio.ui.wizard.account;

import java.awt.Component;

interface CreateAccountCommand {
    boolean isReconnect();
    CreateAccountResult invoke(Component parent);
}
