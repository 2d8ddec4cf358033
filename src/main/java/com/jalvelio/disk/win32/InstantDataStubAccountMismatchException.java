/*
 * Account mismatch raised for InstantData stubs, carrying the localized
 * "instantdata.stub.file.account.mismatch" message.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.StubAccountMismatchException;

class InstantDataStubAccountMismatchException extends StubAccountMismatchException {

	InstantDataStubAccountMismatchException(StringResource strRes) {
		super(strRes.getString("instantdata.stub.file.account.mismatch"));
	}
}
