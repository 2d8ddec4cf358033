/*
 * Connects scan-entry visits to a SizeAccumulator through a filter. Errors, items, nodes and node
 * links that pass the filter are counted and return true. Rejected ones only move the
 * accumulator's last path and return false. Listing starts, listing ends and node ends skip the
 * filter, always return true and only update the path.
 */
package com.jalvelio.size;

import com.jalvelio.scan.BooleanScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;

class SizeCountingScanEntryVisitor implements BooleanScanEntryVisitor
{
	private final SelectionModelScanEntryFilter filter;
	private SizeAccumulator accumulator;

	SizeCountingScanEntryVisitor(SelectionModelScanEntryFilter filter, SizeAccumulator accumulator)
	{
		this.filter = filter;
		this.accumulator = accumulator;
	}

	@Override
	public boolean visit(ScanError error)
	{
		// A rejected error is neither counted nor logged, but its path still updates progress.
		if(!filter.visit(error))
		{
			this.accumulator.setLastPath(error.getPath());
			return false;
		}
		else
		{
			this.accumulator.addError(error);
			return true;
		}
	}

	@Override
	public boolean visit(ScanItem item)
	{
		// A rejected item adds nothing to itemCount, totalSize or the largest-items queue.
		if(!filter.visit(item))
		{
			this.accumulator.setLastPath(item.getPath());
			return false;
		}
		else
		{
			this.accumulator.addItem(item);
			return true;
		}
	}

	@Override
	public boolean visit(ScanNode node)
	{
		if(!filter.visit(node))
		{
			this.accumulator.setLastPath(node.getPath());
			return false;
		}

		this.accumulator.addNode(node);
		return true;
	}

	@Override
	public boolean visit(ScanNodeLink nodeLink)
	{
		if(!filter.visit(nodeLink))
		{
			this.accumulator.setLastPath(nodeLink.getPath());
			return false;
		}

		this.accumulator.addNodeLink(nodeLink);
		return true;
	}

	@Override
	public boolean visit(ScanNodeListingStart nodeListingStart)
	{
		// Listing markers are not filtered or counted; they only keep the progress path current.
		this.accumulator.setLastPath(nodeListingStart.getPath());
		return true;

	}

	@Override
	public boolean visit(ScanNodeListingEnd nodeListingEnd)
	{
		this.accumulator.setLastPath(nodeListingEnd.getPath());
		return true;
	}

	@Override
	public boolean visit(ScanNodeEnd nodeEnd)
	{
		this.accumulator.setLastPath(nodeEnd.getPath());
		return true;
	}
}
