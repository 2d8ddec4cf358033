/*
 * Turns each scan entry it visits into a change event and appends it to the shared deque, so
 * events keep the order of the scan. Every kind of entry becomes an added event except scan
 * errors. A scan error becomes an error event with an empty first argument.
 */
package com.jalvelio.backup;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.scan.ScanEntryVisitor;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeEnd;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingEnd;
import com.jalvelio.scan.ScanNodeListingStart;
import com.google.common.base.Preconditions;

import java.util.Deque;
import java.util.Optional;

final class AddedScanEntryVisitor
	implements ScanEntryVisitor
{
	private final Deque<ChangeEvent> changeEvents;

	AddedScanEntryVisitor( Deque<ChangeEvent> changeEvents )
	{
		// Fails at construction when the deque is null, rather than on the first visit.
		Preconditions.checkNotNull( changeEvents, "changeEvents" );
		this.changeEvents = changeEvents;
	}

	public void visit( ScanItem scanItem )
	{
		changeEvents.add( new AddedChangeEvent( scanItem ) );
	}

	public void visit( ScanNode scanNode )
	{
		changeEvents.add( new AddedChangeEvent( scanNode ) );
	}

	public void visit( ScanError scanError )
	{
		// Only the scan error is passed; the optional first argument is left empty.
		changeEvents.add( new ErrorChangeEvent( Optional.empty(), scanError ) );
	}

	public void visit( ScanNodeLink scanNodeLink )
	{
		changeEvents.add( new AddedChangeEvent( scanNodeLink ) );
	}

	public void visit( ScanNodeListingStart listingStart )
	{
		changeEvents.add( new AddedChangeEvent( listingStart ) );
	}

	public void visit( ScanNodeListingEnd listingEnd )
	{
		changeEvents.add( new AddedChangeEvent( listingEnd ) );
	}

	public void visit( ScanNodeEnd nodeEnd )
	{
		changeEvents.add( new AddedChangeEvent( nodeEnd ) );
	}
}
