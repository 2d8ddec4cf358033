/*
 * Binds the generic master-detail tree-table view to the files entry types.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.tt.TreeTableUiMasterDetailView;

interface FilesUiView extends TreeTableUiMasterDetailView< FilesUiEntry, FilesUiTreeEntry, FilesUiTableEntry >
{
}
