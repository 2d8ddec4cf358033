/*
 * Describes one component of a VSS writer as a mutable bean: a name, a path of strings, backup and
 * restore selectability, and an optional backup result. Jackson binds the annotated fields, and
 * all but the backup result are marked required.
 */
package com.jalvelio.dto.vss.generic;

import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

public class GenericVssWriterComponentModel {
	@JsonProperty(required = true)
	private String name;
	@JsonProperty(required = true)
	@SuppressFBWarnings(value = {"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
	private String        []path;
	@JsonProperty(required = true)
	private boolean selectableForBackup;
	@JsonProperty(required = true)
	private boolean selectableForRestore;
	@JsonProperty
	private Optional<Boolean> backupSucceeded = Optional.empty();

	public Optional<String> getName() {
		return Optional.ofNullable(this.name);
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String[] getPath() {
		return path;
	}

	public void setPath(final String[] path) {
		this.path = path;
	}

	public boolean isSelectableForBackup() {
		return selectableForBackup;
	}

	public void setSelectableForBackup(final boolean selectableForBackup) {
		this.selectableForBackup = selectableForBackup;
	}

	public boolean isSelectableForRestore() {
		return selectableForRestore;
	}

	public void setSelectableForRestore(final boolean selectableForRestore) {
		this.selectableForRestore = selectableForRestore;
	}

	public Optional<Boolean> getBackupSucceeded() {
		return backupSucceeded;
	}

	public void setBackupSucceeded(final Optional<Boolean> backupSucceeded) {
		// A null argument is stored as Optional.empty(), matching the field's initial value, so
		// the getter returns a non-null Optional after any setter call.
		this.backupSucceeded = backupSucceeded == null ? Optional.empty() : backupSucceeded;
	}
}
