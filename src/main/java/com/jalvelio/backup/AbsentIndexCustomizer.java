/*
 * An index customizer that never customizes anything: both the header customizer and the entry
 * rewrite function come back empty, whatever mount point or previous header is passed in.
 */
package com.jalvelio.backup;

import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.IndexHeaderCustomizer;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.indexio.IndexHeader;
import com.google.common.base.Function;

import java.util.Optional;

public class AbsentIndexCustomizer
	implements IndexCustomizer
{
	public Optional<IndexHeaderCustomizer> createIndexHeaderCustomizer( TreePath mountPoint, Optional<IndexHeader> previousIndexHeader )
	{
		return Optional.empty();
	}

	public Optional<Function<IndexEntry, IndexEntry>> createRewriteFunction( IndexHeader previousHeader )
	{
		return Optional.empty();
	}
}
