/*
 * Forwards progress reports to an activity record: a total report sets its total, and each
 * position report overwrites its current position.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.dto.tasks.ActivityInfo;

class ActivityProgressCallback
	implements ProgressCallback
{
	private final ActivityInfo activity;

	ActivityProgressCallback( ActivityInfo activity )
	{
		this.activity = activity;
	}

	public void total( long total )
	{
		activity.setTotal( total );
	}

	public void progress( long position )
	{
		activity.setPosition( position );
	}
}
