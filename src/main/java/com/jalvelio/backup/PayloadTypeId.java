package com.jalvelio.backup;

import java.util.UUID;

public class PayloadTypeId {
	/**
	 * Payload type id of the primary storage platform.
	 */
	public final static UUID PLATFORM_ID =	UUID.fromString("f03134c0-d420-48cf-ae78-a46295fd9132");
	
	/**
	 * Payload type id of the local copy.
	 */
	public final static UUID LOCAL_COPY_ID =
		UUID.fromString("9371ccd3-13ec-4ec3-a742-fd3131eb8e1e");
}
