/*
 * Fills a popup menu for files entries. Computer and network tree entries get include, clear and
 * refresh actions, and nodes get a Filters submenu that createFiltersMenu builds for the base
 * layout. Every action calls FilesUiTreeActionsController, and most computer and network actions
 * also record a telemetry event. While the busy property is set, every computer and network action
 * is disabled; an overruled rule disables only include and clear. Items are created, wired to
 * listeners, and then added to the shared PopupMenuView, with separators placed according to which
 * controller features are supported.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiBusyProperty;
import com.jalvelio.ui.components.PopupMenuView;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;
import com.talrotro.telemetry.TelemetryOperations;

import java.util.Collections;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

class FilesUiEntryPopupMenuLayout extends TableEntryPopupMenuLayout implements FilesUiTreeEntryVisitor, FilesUiTableEntryVisitor {
	private final StringResource strRes;
	private final PopupMenuView popup;
	private final UiBusyProperty busy;
	private final FilesUiTreeActionsController controller;
	private final TelemetryOperations telemetry;
	
	FilesUiEntryPopupMenuLayout(
			StringResource strRes,
			PopupMenuView popup,
			UiBusyProperty busy,
			FilesUiTreeActionsController controller,
			TelemetryOperations telemetry) {
		super(strRes, popup, busy, controller);
		
		this.strRes = strRes;
		this.popup = popup;
		this.busy = busy;
		this.controller = controller;
		this.telemetry = telemetry;
	}
	
	@Override
	public void visit(FilesUiComputer computer) {
		JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
		JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
		JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
		
		TreeUiRule rule = computer.getRule();
		
		// The rule is checked when the item is clicked, not when the menu is built, so the toggle
		// removes an existing user include or else adds one.
		include.addActionListener((e) -> {
			if(rule.isUserIncluded()) {
				controller.remove(computer);
				telemetry.trackEvent("computer remove");
			} else {
				controller.include(computer);
				telemetry.trackEvent("computer include");
			}
		});
		clear.addActionListener((e) -> {
			controller.clear(computer);
			telemetry.trackEvent("computer clear");
		});
		refresh.addActionListener((e) -> {
			controller.refresh(computer);
			telemetry.trackEvent("computer refresh");
		});
		
		// Busy takes precedence over overruled: refresh stays enabled for an overruled rule, but
		// not while busy.
		if(busy.get()) {
			include.setEnabled(false);
			clear.setEnabled(false);
			refresh.setEnabled(false);
		} else if(rule.isOverruled()) {
			include.setEnabled(false);
			clear.setEnabled(false);
		}
		
		// A user-included rule marks the checkbox through the popup even when the include item is
		// not added below.
		if(rule.isUserIncluded()) {
			popup.showIncluded(include);
		}
		
		if(controller.isIncludeSupported(computer)) {
			popup.add(include);
		}
		popup.add(clear);
		if(controller.isRefreshSupported()) {
			popup.addSeparator();
			
			popup.add(refresh);
		}
	}
	
	@Override
	public void visit(FilesUiNetwork network) {
		JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
		JMenuItem addNetworkVolume = new JMenuItem(strRes.getString("ui.add.network.volume.action.add"));
		JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
		JMenuItem refresh = new JMenuItem(strRes.getString("ui.refresh"));
		
		TreeUiRule rule = network.getRule();
		
		include.addActionListener((e) -> {
			if(rule.isUserIncluded()) {
				controller.remove(network);
			} else {
				controller.include(network);
			}
		});
		addNetworkVolume.addActionListener((e) -> {
			controller.add(network);
			telemetry.trackEvent("network add volume");
		});
		clear.addActionListener((e) -> {
			controller.clear(network);
			telemetry.trackEvent("network clear volume");
		});
		refresh.addActionListener((e) -> {
			controller.refresh(network);
			telemetry.trackEvent("network refresh volume");
		});
		
		// Add-volume and refresh stay usable under an overruled rule; only the busy state disables
		// them.
		if(busy.get()) {
			include.setEnabled(false);
			addNetworkVolume.setEnabled(false);
			clear.setEnabled(false);
			refresh.setEnabled(false);
		} else if(rule.isOverruled()) {
			include.setEnabled(false);
			clear.setEnabled(false);
		}
		
		if(rule.isUserIncluded()) {
			popup.showIncluded(include);
		}
		
		// Each optional group gets a trailing separator, so clear follows a separator whenever
		// include or add-volume is shown.
		if(controller.isIncludeSupported(network)) {
			popup.add(include);
			
			popup.addSeparator();
		}
		
		if(controller.isNetworkVolumeManagementSupported()) {
			popup.add(addNetworkVolume);
			
			popup.addSeparator();
		}
		popup.add(clear);
		
		if(controller.isRefreshSupported()) {
			popup.addSeparator();
			
			popup.add(refresh);
		}
	}
	
	/**
	 * Builds one submenu per filter with include, exclude and clear items. Include and exclude act
	 * as toggles that remove this filter's rule for the node when it is already set, and clear
	 * always removes it. The single node is passed as a one-element list.
	 */
	private JMenu createFilter(FilesUiNode node, boolean overruled, TreeUiFilterState rule) {
		JCheckBoxMenuItem include = new JCheckBoxMenuItem(strRes.getString("ui.include"));
		JCheckBoxMenuItem exclude = new JCheckBoxMenuItem(strRes.getString("ui.exclude"));
		JMenuItem clear = new JMenuItem(strRes.getString("ui.clear"));
		
		include.addActionListener((e) -> {
			if(rule.isUserIncluded()) {
				controller.remove(rule.getFilter(), Collections.singletonList(node));
			} else {
				controller.include(rule.getFilter(), Collections.singletonList(node));
			}
		});
		exclude.addActionListener((e) -> {
			if(rule.isUserExcluded()) {
				controller.remove(rule.getFilter(), Collections.singletonList(node));
			} else {
				controller.exclude(rule.getFilter(), Collections.singletonList(node));
			}
		});
		clear.addActionListener((e) -> {
			controller.remove(rule.getFilter(), Collections.singletonList(node));
		});
		
		JMenu filter = new JMenu(rule.getName().toText(strRes));
		filter.add(include);
		filter.add(exclude);
		filter.add(clear);
		
		// An included or excluded state highlights both the matching item and the submenu. With no
		// state, clear is disabled and include and exclude follow the overruled flag.
		switch(rule.getState()) {
		case INCLUDED:
			popup.showIncluded(include);
			popup.showIncluded(filter);
			break;
		case EXCLUDED:
			popup.showExcluded(exclude);
			popup.showExcluded(filter);
			break;
		case NONE:
			include.setEnabled(!overruled);
			exclude.setEnabled(!overruled);
			clear.setEnabled(false);
			break;
		}
		
		return filter;
	}
	
	@Override
	JMenu createFiltersMenu(FilesUiNode node, boolean overruled) {
		JMenu menu = new JMenu(strRes.getString("ui.filters"));
		JMenuItem edit = new JMenuItem(strRes.getString("ui.filters.edit"));
		edit.addActionListener((e) -> controller.editFilters());
		
		boolean selected = false;
		for(TreeUiFilterState rule : node.getFilterRules()) {
			menu.add(createFilter(node, overruled, rule));
			
			// The Filters menu is highlighted when at least one filter on the node has a state
			// other than NONE.
			selected |= rule.getState() != TreeUiFilterState.State.NONE;
		}
		
		if(selected) {
			popup.showSelected(menu);
		}
		
		if(controller.isFilterManagementSupported()) {
			// The separator is skipped when the node has no filters, so Edit is then the only
			// entry.
			if(menu.getMenuComponentCount() > 0) {
				menu.addSeparator();
			}
			
			menu.add(edit);
		}
		
		return menu;
	}
}
