/*
 * An account-check failure whose message is looked up in the string resource under the key saying
 * backups are disabled, so callers supply no text.
 */
package com.jalvelio.account;

import com.jalvelio.common.StringResource;

public class BackupAccountDisabledException
	extends BackupAccountCheckException
{
	public BackupAccountDisabledException( StringResource strRes )
	{
		super( strRes.getString( "account.backups.disabled.please.contact.your.backups.administrator.to.enable.your.account" ) );
	}
}
