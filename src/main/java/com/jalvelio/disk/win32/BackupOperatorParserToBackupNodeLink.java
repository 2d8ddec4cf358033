/*
 * Marker type: node-link parsers need only the stream reading from
 * BackupOperatorParserToBackupStreams.
 */
package com.jalvelio.disk.win32;

interface BackupOperatorParserToBackupNodeLink extends BackupOperatorParserToBackupStreams {
}
