package com.jalvelio.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Base class for our UI "modes". We use mode as a generic term and not just for UI methods (e.g. tree mode).
 */
public abstract class AbstractModeView {
	public static final String TAB_ICON_PROPERTY_NAME = "tabIcon";

	/**
	 * Created lazily by addPropertyChangeListener; while it is null, setTabIcon stores the icon
	 * without notifying anyone.
	 */
	private PropertyChangeSupport changeSupport;
	private Icon tabIcon;

	protected void setTabIcon(final Icon newIcon) {
		final Icon oldIcon = this.tabIcon;
		this.tabIcon = newIcon;
		if (this.changeSupport != null) {
			this.changeSupport.firePropertyChange(TAB_ICON_PROPERTY_NAME, oldIcon, newIcon);
		}
	}

	public Icon getTabIcon() {
		return tabIcon;
	}

	/**
	 * Gets the UI component to be added to the tab pane user interface.
	 * @return a component.
	 */
	public abstract JComponent getUI();

	/**
	 * Drops every registered listener at once; a later add starts with a fresh support object.
	 */
	public void removePropertyChangeListeners() {
		this.changeSupport = null;
	}
	
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		if (this.changeSupport == null) {
			this.changeSupport = new PropertyChangeSupport(this);
		}
		this.changeSupport.addPropertyChangeListener(propertyName, listener);
	}
}
