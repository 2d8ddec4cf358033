/*
 * Device naming a network location by an optional server and an optional share, with a nameless
 * shared INSTANCE; the name, equality and hash all depend on which of the two are set.
 */
package com.jalvelio.scan;

import com.google.common.base.Preconditions;

/**
 * Network device, optionally identified by a server name and a share name.
 */
public class NetworkDevice implements Device {
	public static final NetworkDevice INSTANCE = new NetworkDevice();
	private final String serverName;
	private final String shareName;

	/**
	 * Private, so the nameless form is only reachable through INSTANCE.
	 */
	private NetworkDevice() {
		this.serverName = null;
		this.shareName = null;
	}

	public NetworkDevice(String serverName) {
		Preconditions.checkNotNull(serverName, "serverName");
		this.serverName = serverName;
		this.shareName = null;
	}

	/**
	 * The constructors never allow a share without a server, which getName relies on when printing
	 * both.
	 */
	public NetworkDevice(String serverName, String shareName) {
		Preconditions.checkNotNull(serverName, "serverName");
		Preconditions.checkNotNull(shareName, "shareName");
		this.serverName = serverName;
		this.shareName = shareName;
	}

	@Override
	public String getName() {
		// Example: server "srv" and share "data" give Network device (\\srv\data); with no share
		// the result is Network device (\\srv).
		if (shareName != null) {
			return "Network device (\\\\" + serverName + "\\" + shareName + ")";
		}
		if (serverName != null) {
			return "Network device (\\\\" + serverName + ")";
		}
		return "Network device";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		NetworkDevice that = (NetworkDevice) o;

		// Null-safe comparison: two nameless devices are equal, and INSTANCE equals no device that
		// has a server name.
		if (serverName != null ? !serverName.equals(that.serverName) : that.serverName != null) return false;
		return shareName != null ? shareName.equals(that.shareName) : that.shareName == null;

	}

	@Override
	public int hashCode() {
		int result = serverName != null ? serverName.hashCode() : 0;
		result = 31 * result + (shareName != null ? shareName.hashCode() : 0);
		return result;
	}

	/**
	 * Checks the type only, so INSTANCE and named devices all return true.
	 */
	public static boolean isNetworkDevice(Device device) {
		return device instanceof NetworkDevice;
	}
}
