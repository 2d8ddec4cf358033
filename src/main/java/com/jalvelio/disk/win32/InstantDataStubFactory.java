/*
 * Creates a stub from decoded InstantData reparse information.
 */
package com.jalvelio.disk.win32;

interface InstantDataStubFactory {
	InstantDataStub create(InstantDataStubInfo info);
}
