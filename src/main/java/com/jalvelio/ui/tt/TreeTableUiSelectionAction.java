/*
 * Callback that receives the mouse position and the entries a gesture selected.
 */
package com.jalvelio.ui.tt;

import java.util.List;

interface TreeTableUiSelectionAction<TE> {
    void perform(int x, int y, List<TE> list);
}
