/*
 * Draws each Hyper-V virtual machine row of a JTree. The row's icon is looked up from the node,
 * and its label is the machine name with a localized error reason added when the node has an
 * error. The text colour is then dimmed for rows with errors, and when the beta flag is on a
 * tooltip shows the machine's mode.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.flags.BetaFeatureFlag;
import com.jalvelio.ui.app.UiDeveloperMode;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer of one {@link HyperVUiVirtualMachine}.
 */
class HyperVUiVirtualMachineRenderer extends DefaultTreeCellRenderer {

	private final StringResource strRes;
	private final UiImages uiImages;
	private final UiDeveloperMode featureFlags;

	HyperVUiVirtualMachineRenderer(StringResource strRes,
	                               UiImages uiImages,
	                               UiDeveloperMode featureFlags) {
		this.strRes = strRes;
		this.uiImages = uiImages;
		this.featureFlags = featureFlags;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
	                                              boolean leaf, int row, boolean hasFocus) {

		// The tree must hold only HyperVUiVirtualMachine values, since any other value fails this
		// cast with a ClassCastException.
		final HyperVUiVirtualMachine virtualMachine = (HyperVUiVirtualMachine) value;
		// This is set before the super call because the base renderer picks the leaf icon while
		// building the label; the one renderer instance serves all rows, so the icon is reset on
		// every call.
		setLeafIcon(getVirtualMachineIcon(virtualMachine));

		String text;
		if (virtualMachine.getError().isPresent()) {
			String errorMsg = getErrorMessage(virtualMachine);
			// For a machine named vm1 that is offline, this gives "vm1 (" plus the offline text
			// plus ")".
			text = virtualMachine.getName() + " (" + errorMsg + ")";
		} else {
			text = virtualMachine.getName();
		}

		// Passing true for leaf makes every machine row use the icon set above, whatever the tree
		// reports.
		final Component component = super.getTreeCellRendererComponent(tree, text, selected,
				expanded, true, row, hasFocus);

		// This runs after the super call, which applies its own selection colours, so these
		// colours override them.
		if (selected) {
			component.setForeground(virtualMachine.getError().isPresent() ? Color.lightGray : Color.white);
		} else {
			component.setForeground(virtualMachine.getError().isPresent() ? Color.gray : Color.black);
		}

		if (featureFlags.isFeatureEnabled(BetaFeatureFlag.UI_RESTORE_HYPERV_VM_MODE_TOOLIP)) {
			String state = MessageFormat.format(strRes.getString("ui.hyperv.virtual.machine.mode.0"), virtualMachine.getMode());
			((JComponent)component).setToolTipText(state);
		}

		return component;
	}

	/**
	 * Call this only when an error is present, because get() on an empty Optional throws; any
	 * error other than the two named cases gets the unknown text.
	 */
	private String getErrorMessage(HyperVUiVirtualMachine virtualMachine) {
		String errorMsg;
		switch (virtualMachine.getError().get()) {
			case OFFLINE:
				errorMsg = strRes.getString("ui.hyperv.virtual.machine.offline");
				break;
			case BACKUP_FAILED:
				errorMsg = strRes.getString("ui.hyperv.virtual.machine.backup.failed");
				break;
			default:
				errorMsg = strRes.getString("ui.hyperv.virtual.machine.error.unknown");
		}
		return errorMsg;
	}

	private ImageIcon getVirtualMachineIcon(HyperVUiVirtualMachine virtualMachine) {
		return uiImages.getIcon(virtualMachine.getIcon());
	}
}
