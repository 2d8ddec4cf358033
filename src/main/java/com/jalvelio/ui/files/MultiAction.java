/*
 * Runs an action over entries, filling the succeeded and failed lists that the caller supplies.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface MultiAction
{
	void apply(
		List< ? extends FilesUiTableEntry > items,
		List< FilesUiTableEntry > succeeded,
		List< FilesUiTableEntry > failed );
}
