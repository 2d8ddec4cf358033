/*
 * Event with no payload, posted when the rollup progress dialog is hidden.
 */
package com.jalvelio.ui.rollup.progress;

public class RollupProgressHideEvent
{
}
