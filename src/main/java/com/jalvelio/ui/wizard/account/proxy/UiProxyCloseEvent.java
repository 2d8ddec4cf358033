package com.jalvelio.ui.wizard.account.proxy;

/**
 * Sub-dialog signals that it should be closed.
 */
class UiProxyCloseEvent {
}
