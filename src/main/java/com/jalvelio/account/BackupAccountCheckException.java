/*
 * A checked exception that carries only a message; the backup-account check failures extend it.
 */
package com.jalvelio.account;

public class BackupAccountCheckException
	extends Exception
{
	public BackupAccountCheckException( String message )
	{
		super( message );
	}
}
