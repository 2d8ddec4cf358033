/*
 * Byte codes for the kinds of payload response messages; instances cannot be created.
 */
package com.jalvelio.cloud.backuppayload.jetty;

class BackupPayloadResponseCode {
	private BackupPayloadResponseCode() {}
	
	static final byte POSITION = 0;
	static final byte IMPORTED = 1;
	static final byte ERROR = 2;
	static final byte STOP = 3;
	static final byte CANCEL = 4;
	static final byte ABORT = 5;	
	static final byte PROGRESS = 6;
}
