/*
 * Places restore output in a TalrotroTemp folder on a mount. resolvePath adds the ESE upgrade code
 * as a subfolder, while resolveRoot stops at TalrotroTemp, the folder the Windows cleanup deletes
 * whole.
 */
package com.jalvelio.systemstate;

import com.jalvelio.common.app.ClientEdition;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.restore.InterimMountOutputRestoreLocationResolver;

import org.springframework.stereotype.Component;

@Component
public class SystemStateOutputRestoreLocationResolver implements InterimMountOutputRestoreLocationResolver {
  private static final String TALROTRO_FOLDER = "TalrotroTemp";

  public TreePath resolvePath(TreePath mount) {
    return mount.append(TALROTRO_FOLDER)
        .append(ClientEdition.ESE.getUpgradeCode());
  }

  @Override
  public TreePath resolveRoot(TreePath mount) {
    return mount.append(TALROTRO_FOLDER);
  }
}
