/*
 * An account-check failure whose message comes from the string resource key saying a backup
 * account is required.
 */
package com.jalvelio.account;

import com.jalvelio.common.StringResource;

public class BackupAccountRequiredException
	extends BackupAccountCheckException
{
	public BackupAccountRequiredException( StringResource strRes )
	{
		super( strRes.getString( "a.backup.account.is.required.for.this.action" ) );
	}
}
