/*
 * Declares checks on a device for an extended partition and for USB attachment.
 */
package com.jalvelio.scan;

public interface DeviceEvaluator {
	boolean hasExtendedPartition(Device device);

	boolean isUSB(Device device);

	/**
	 * Fallback evaluator: the USB check always answers false, while the extended-partition check
	 * throws UnsupportedOperationException.
	 */
	DeviceEvaluator disabled = new DeviceEvaluator() {
		/** {@inheritDoc} */
		@Override
		public boolean hasExtendedPartition(Device device) {
			throw new UnsupportedOperationException("checking whether device has extended partition is presently unsupported for this Operating System");
		}

		/** {@inheritDoc} */
		@Override
		public boolean isUSB(Device device) {
			return false;
		}
	};
}
