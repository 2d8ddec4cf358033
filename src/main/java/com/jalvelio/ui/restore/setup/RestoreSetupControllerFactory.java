/*
 * Creates a restore setup controller whose dialog is owned by the given frame.
 */
package com.jalvelio.ui.restore.setup;

import java.awt.Frame;

public interface RestoreSetupControllerFactory {

    RestoreSetupController create(Frame owner);

}
