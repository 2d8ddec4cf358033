/*
 * Decides per offline database whether its earlier backup selection is dropped; STICKY drops none.
 */
package com.jalvelio.sql;

public interface SqlOfflineRetentionPolicy {
	boolean remove(SqlDatabasePath databasePath);

	SqlOfflineRetentionPolicy STICKY = databasePath -> false;
}
