package com.jalvelio.ui.account;

/** Tells ChangePasswordDialogContentView to close its dialog. */
class ChangePasswordStopEvent
{
}
