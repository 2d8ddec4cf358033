package com.jalvelio.disk.unix;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

/**
 * Device that a Unix volume is mounted from, named by the mount source as the mount table gives
 * it (e.g. "/dev/sda1", "/dev/mapper/vg-root", or "tmpfs" for a virtual file system). Devices with
 * the same name are equal, so a volume lists each device once however often it is mounted.
 */
class UnixDevice implements Device {

	private final String name;

	UnixDevice(String name) {
		// Rejecting null here lets equals, hashCode and toString use name without checks.
		Preconditions.checkNotNull(name, "name");
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Exact class comparison, so a subclass instance never equals a UnixDevice.
		if (o == null || getClass() != o.getClass()) return false;

		UnixDevice that = (UnixDevice) o;

		return name.equals(that.name);
	}

	@Override
	public int hashCode() {
		// Uses the same field as equals, so equal devices hash alike in sets and maps.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "UnixDevice{" +
			"name=" + name +
			'}';
	}
}
