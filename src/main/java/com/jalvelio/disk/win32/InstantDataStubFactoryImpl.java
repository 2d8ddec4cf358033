/*
 * Builds stubs that pair the given reparse information with the size and last-modified time fixed
 * at construction; every stub from one factory shares those two values.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;

class InstantDataStubFactoryImpl implements InstantDataStubFactory {

	private final StringResource strRes;
	private final long size;
	private final long lastModified;

	InstantDataStubFactoryImpl(StringResource strRes, long size, long lastModified) {
		this.strRes = strRes;
		this.size = size;
		this.lastModified = lastModified;
	}
	
	@Override
	public InstantDataStub create(InstantDataStubInfo info) {
		return new InstantDataStub(strRes, info, size, lastModified);
	}

}
