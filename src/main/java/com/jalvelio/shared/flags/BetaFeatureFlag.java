package com.jalvelio.shared.flags;

import com.jalvelio.common.Flag;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beta feature flags; each reads its initial state from its key once, when the enum is loaded.
 */
public enum BetaFeatureFlag implements Flag {
	/**
	 * Enables developer mode in UI with debug features and data.
	 */
	UI_DEVELOPER_MODE("com.talrotro.ui.developerMode") {
		// Only this constant logs its changes; the others fall back to the plain setter.
		@Override
		public void setEnabled(boolean enabled) {
			// The state is stored before logging, so the log always follows the stored value.
			super.setEnabled(enabled);

			Logger logger = LoggerFactory.getLogger(BetaFeatureFlag.class);
			if (enabled) {
				logger.info("Developer mode enabled");
			} else {
				logger.info("Developer mode disabled");
			}
		}
	},

	VSS_GENERIC("com.talrotro.vss.generic.beta"),
	VSS_EXCHANGE("com.talrotro.vss.exchange.beta"),

	/**
	 * Enable Empty Directories Restore option
	 */
	RESTORE_EMPTY_DIRECTORIES("com.talrotro.ui.restore.empty.directories"),

	/**
	 * Enable Restore Folders Mode option
	 */
	RESTORE_FOLDERS_MODE("com.talrotro.ui.restore.folders.mode"),

	/**
	 * Enable Restore verify option
	 */
	RESTORE_VERIFY("com.talrotro.ui.restore.verify"),

	/**
	 * Show browse logs button
	 */
	UI_SHOW_LOGS("com.talrotro.ui.show.logs"),

	/**
	 * Enable save zipped logs button
	 */
	UI_SAVE_LOGS("com.talrotro.ui.save.logs"),

	/**
	 * Remove zipped logs button
	 */
	UI_REMOVE_LOGS("com.talrotro.ui.remove.logs"),

	/**
	 * Enable tooltip for Restore VM as option
	 */
	UI_RESTORE_HYPERV_VM_MODE_TOOLIP("com.talrotro.ui.restore.hyperv.vm.mode.tooltip"),

	/**
	 * Show Snapshot Scripts tab on schedules
	 */
	UI_SNAPSHOT_SCRIPTS("com.talrotro.ui.snapshot.scripts"),

	/**
	 * Show restore job individual items states on restore summary page
	 */
	UI_SHOW_RESTORE_ITEM_STATES("com.talrotro.ui.restore.item.states"),

	/**
	 * Show browse API button
	 */
	UI_SHOW_BROWSE_API("com.talrotro.ui.browse.api"),

	/**
	 * Show QR code button
	 */
	UI_SHOW_QR_CODE("com.talrotro.ui.qr"),

	/**
	 * Show generate selection report button
	 */
	UI_SELECTION_REPORT_GENERATE("com.talrotro.ui.selection.report"),

	/**
	 * Show advanced CBT threshold settings
	 */
	UI_SHOW_CBT_THRESHOLD_SETTINGS("com.talrotro.ui.cbt.threshold"),

	/**
	 * Launch AEB on Linux even if the distribution is not on the whitelist
	 */
	LINUX_FSB_DISTRO_CHECK_IGNORED("com.talrotro.fsb.linux.distro.check.ignored");

	/**
	 * Mutable and shared by the whole process, since enum constants are singletons.
	 */
	private boolean enabled;

	BetaFeatureFlag(String key) {
		// Only the initial value; later changes through setEnabled are not read back from the key.
		this.enabled = Flag.isEnabled(key);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Setting a field on an enum is intentional here, so flags can be toggled at runtime.
	 */
	@SuppressFBWarnings("ME_ENUM_FIELD_SETTER")
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
