/*
 * Rollup dialog that reuses the generic progress dialog unchanged, hosting RollupProgressUI as its
 * content and providing the rollup view type the controller needs.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.progress.ProgressDialog;

import javax.swing.JFrame;

class RollupProgressDialog extends ProgressDialog<RollupProgress, RollupSuccess> implements RollupProgressView
{
    RollupProgressDialog(final JFrame owner, final StringResource strRes, final UiImages uiImages, final RollupProgressUI contentView)
    {
        super(owner, strRes, uiImages, contentView);
    }
}
