/*
 * Tells which storage channels an entry is missing from. ALL_PRESENT reports it missing nowhere.
 * FROM_PRIMARY reports it missing from the platform channel alone, and FROM_LOCAL_COPY from the
 * local copy channel alone; both count as missing from any. Only FROM_PRIMARY counts as missing
 * from primary.
 */
package com.jalvelio.backup;

import java.util.UUID;

public interface MissingEntry {
	public boolean isMissingFromAny();
	public boolean isMissingFromPrimary();
	public boolean isMissingFrom(UUID channelId);

	public static MissingEntry ALL_PRESENT = new MissingEntry() {

		@Override
		public boolean isMissingFromAny() {
			return false;
		}

		@Override
		public boolean isMissingFromPrimary() {
			return false;
		}

		@Override
		public boolean isMissingFrom(UUID channelId) {
			return false;
		}
	};

	public static MissingEntry FROM_PRIMARY = new MissingEntry() {

		@Override
		public boolean isMissingFromAny() {
			return true;
		}

		@Override
		public boolean isMissingFromPrimary() {
			return true;
		}

		@Override
		public boolean isMissingFrom(UUID channelId) {
			return PayloadTypeId.PLATFORM_ID.equals(channelId);
		}

	};

	public static MissingEntry FROM_LOCAL_COPY = new MissingEntry() {

		@Override
		public boolean isMissingFromAny() {
			return true;
		}

		@Override
		public boolean isMissingFromPrimary() {
			return false;
		}

		@Override
		public boolean isMissingFrom(UUID channelId) {
			return PayloadTypeId.LOCAL_COPY_ID.equals(channelId);
		}

	};
}
