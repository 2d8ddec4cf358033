/*
 * Iterates a native enumeration as a Guava AbstractIterator, fetching one property holder per Next
 * call until the native side reports none left. close releases the native handle and sets it to 0,
 * after which iteration ends at once.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.google.common.collect.AbstractIterator;
import com.sun.jna.platform.win32.W32Errors;

class VssEnumObject extends AbstractIterator<VssObjectPropertiesHolder> implements AutoCloseable {

	private final StringResource strRes;
	private final VssObjectPropertiesFactory factory;
	private long handle;
	
	VssEnumObject(StringResource strRes, VssObjectPropertiesFactory factory, long handle) {
		this.strRes = strRes;
		this.factory = factory;
		this.handle = handle;
	}
	
	@Override
	protected VssObjectPropertiesHolder computeNext() {
		if (handle == 0) {
			return endOfData();
		}
		VssObjectPropertiesFactory.VssObjectProp vssObjectProperties = factory.newObjectProp();
		int[] numberOfElementsFetched = new int[1];
		int hr = Next(handle, 1, vssObjectProperties.getHandle(), numberOfElementsFetched);
		if (W32Errors.SUCCEEDED(hr)) {
			// A success with zero elements fetched marks the end rather than an error, so the
			// unused holder is closed first.
			if (numberOfElementsFetched[0] == 0) {
				vssObjectProperties.close();
				return endOfData();
			}
			return vssObjectProperties;
		}
		// A failed fetch closes the unused holder before throwing the resolved error.
		vssObjectProperties.close();
		throw VssErrors.resolveVSS(strRes, strRes.getString("vssobjectenum.next"), hr);
	}
	
	long getHandle() {
		return handle;
	}
	
    @Override
    public void close() {
        if (handle != 0) {
        	try {
        		Release(handle);
        	}
        	finally {
    			// Zeroing happens in finally, so handle is cleared even if Release throws, and a
    			// second close does nothing.
    			handle = 0;
        	}
        }
    }	
	
	private static native int Next(
			long handle,
			int numberOfRequestedObjects,
			long returnedElement,
			int[] numberOfElementsFetched);
	
    private static native int Release(long handle);

}
