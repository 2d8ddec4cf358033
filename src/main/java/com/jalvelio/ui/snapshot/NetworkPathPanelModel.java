/*
 * Holds the state of a path panel: the path text, whether it is a network path, whether
 * credentials are enabled, and optional credentials. Fields are set only in the constructors, and
 * equals and hashCode cover all four, so models compare by value. The nested Builder collects
 * plain values, including a nullable credentials object, and build wraps the credentials in an
 * Optional.
 */
package com.jalvelio.ui.snapshot;

import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.Objects;
import java.util.Optional;

public class NetworkPathPanelModel {

	private String path;
	private boolean isNetworkPath;
	private boolean isCredentialsEnabled;
	private Optional<CredentialsModel> credentialsModel;

	NetworkPathPanelModel(String path, boolean isNetworkPath, boolean isCredentialsEnabled, Optional<CredentialsModel> credentialsModel) {
		this.path = path;
		this.isNetworkPath = isNetworkPath;
		this.isCredentialsEnabled = isCredentialsEnabled;
		this.credentialsModel = credentialsModel;
	}

	/**
	 * Empty model: blank path, both flags false, no credentials.
	 */
	NetworkPathPanelModel() {
		this.path = "";
		this.isNetworkPath = false;
		this.isCredentialsEnabled = false;
		this.credentialsModel = Optional.empty();
	}

	public String getPath() {
		return path;
	}

	public boolean isNetworkPath() {
		return isNetworkPath;
	}

	public boolean isCredentialsEnabled() {
		return isCredentialsEnabled;
	}

	public Optional<CredentialsModel> getCredentials() {
		return credentialsModel;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		NetworkPathPanelModel that = (NetworkPathPanelModel)o;
		return isNetworkPath == that.isNetworkPath && isCredentialsEnabled == that.isCredentialsEnabled && Objects.equals(path, that.path) && Objects.equals(credentialsModel, that.credentialsModel);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, isNetworkPath, isCredentialsEnabled, credentialsModel);
	}

	public static class Builder {
		private String path;
		private boolean isNetworkPath;
		private boolean isCredentialsEnabled;
		private CredentialsModel credentialsModel;

		public Builder() {
		}

		/**
		 * Copies an existing model. Absent credentials become null here and build wraps them back
		 * into an empty Optional, so a model with a present or empty Optional round-trips to an
		 * equal one.
		 */
		public Builder(NetworkPathPanelModel model) {
			this.path = model.getPath();
			this.isNetworkPath = model.isNetworkPath();
			this.isCredentialsEnabled = model.isCredentialsEnabled();
			this.credentialsModel = model.getCredentials().orElse(null);
		}

		public Builder isCredentialsEnabled(boolean isCredentialsEnabled) {
			this.isCredentialsEnabled = isCredentialsEnabled;
			return this;
		}

		public Builder path(String path) {
			this.path = path;
			return this;
		}

		public Builder isNetworkPath(boolean isNetworkPath) {
			this.isNetworkPath = isNetworkPath;
			return this;
		}

		public Builder credentials(CredentialsModel credentialsModel) {
			this.credentialsModel = credentialsModel;
			return this;
		}

		/**
		 * Fields never set keep their defaults, so new Builder().build() has a null path, false
		 * flags and empty credentials, unlike the no-argument constructor's empty path.
		 */
		public NetworkPathPanelModel build() {
			return new NetworkPathPanelModel(
				path, isNetworkPath, isCredentialsEnabled, Optional.ofNullable(credentialsModel)
			);
		}
	}
}
