/*
 * Reads the host's current network connection profile through a native Windows library that is
 * loaded once, in the constructor. The load result is stored in loaded, which isSupported reports
 * and getNetworkInfo checks before calling the native method. That method fills a six-slot string
 * array and returns a status code. A zero code turns the slots into a ConnectionProfile, one
 * specific code gives an all-unknown profile, and any other code throws HostInfoException.
 */
package com.talrotro.network.uwp;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.errors.win32.Win32Errors;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class UwpNetworkService {

	private static final Logger LOGGER = LoggerFactory.getLogger(UwpNetworkService.class);
	private final StringResource stringResource;
	/**
	 * Stays false if the library failed to load, so every later call gets an empty Optional
	 * instead of reaching the native method.
	 */
	private boolean loaded = false;

	@Autowired
	public UwpNetworkService(final StringResource stringResource) {
		this.stringResource = stringResource;
		initialised();
	}

	private void initialised() {
		try {
			NativeUtils.windowsLibraryLoader("a5native")
					.platform("uwp")
					.load();
			loaded = true;
		} catch (UnsatisfiedLinkError ex) {
			// A load failure is only logged and never thrown, so the bean is still created.
			LOGGER.info(stringResource.getString("win32.uwp.library.not.loaded"));
			LOGGER.debug(stringResource.getString("win32.could.not.load.uwp.network"), ex);
		}
	}

	/**
	 * checks if the native methods could be loaded.
	 *
	 * @return true if the methods loaded
	 */
	public boolean isSupported() {
		return loaded;
	}

	/**
	 * Gets the current connection profile information, or an empty optional if the native
	 * library could not be loaded.
	 */
	public Optional<ConnectionProfile> getNetworkInfo() throws HostInfoException {

		if (!loaded) {
			return Optional.empty();
		}

		// Slot order: name, connectivity level, cost type, roaming, approaching limit, over limit.
		final String[] values = new String[6];
		final int errorCode = getNetworkInfo(values);

		// This code, which the log message calls "Class not registered", is treated as unmetered
		// rather than as an error.
		if (errorCode == -2147221164) {
			LOGGER.debug("Cannot get network connection information (-2147221164: Class not registered) - assuming connection is not metered");
			return Optional.of(new ConnectionProfile("Unknown", NetworkConnectivityLevel.UNKNOWN, CostType.UNKNOWN, false, false, false));
		}

		if (errorCode != 0) {
			throw new HostInfoException(stringResource.format("win32.could.not.get.network.profile.0", Win32Errors.interpretIoError(stringResource, errorCode)));
		}

		// The cost type must match a CostType name after upper-casing, or valueOf throws; the
		// flags are true only for "true", ignoring case.
		final ConnectionProfile connectionProfile = new ConnectionProfile(
				values[0],
				NetworkConnectivityLevel.getLevel(values[1]),
				com.talrotro.network.uwp.CostType.valueOf(values[2].toUpperCase(Locale.ROOT)),
				Boolean.parseBoolean(values[3]),
				Boolean.parseBoolean(values[4]),
				Boolean.parseBoolean(values[5])
		);

		return Optional.of(connectionProfile);
	}

	private static native int getNetworkInfo(String[] info);
}
