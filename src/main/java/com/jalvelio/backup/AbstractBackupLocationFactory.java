/*
 * Base for backup location factories, holding a backup-history root and a failure token. Index
 * directories and channel locations use the same layout: the account id, then the backup date,
 * under their own root.
 */
package com.jalvelio.backup;

import com.jalvelio.common.FailureToken;
import com.jalvelio.common.channel.Channel;

import java.nio.file.Path;
import java.util.UUID;

public abstract class AbstractBackupLocationFactory
	implements BackupLocationFactory
{
	private final Path backupHistoryPath;
	private final FailureToken failureToken;

	protected AbstractBackupLocationFactory( Path backupHistoryPath, FailureToken failureToken )
	{
		this.backupHistoryPath = backupHistoryPath;
		this.failureToken = failureToken;
	}

	public Path getBackupHistoryPath()
	{
		return backupHistoryPath;
	}

	/**
	 * For example, root /h, account id abc and a date whose asString is d give /h/abc/d.
	 */
	public Path getIndexDirectoryPath( UUID accountId, BackupDate backupDate )
	{
		return backupHistoryPath.resolve( accountId.toString() ).resolve( backupDate.asString() );
	}

	public FailureToken getFailureToken()
	{
		return failureToken;
	}

	protected Channel addAccountIdAndBackupDateToChannelPath( Channel channel, UUID accountId, BackupDate backupDate )
	{
		// The new channel keeps the original channel's criticality; only its location gains the
		// account id and date segments.
		return new Channel( channel.getLocation().resolve( accountId.toString() ).resolve( backupDate.asString() ), channel.isCritical() );
	}
}
