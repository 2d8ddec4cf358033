/*
 * Carries the file system recorder's enabled state as a JSON transfer object made of a user-level
 * setting and an optional profile-level setting. Each nested model holds a single boolean, and the
 * outer class combines them in isEnabled: a present profile decides the result, and the user model
 * is consulted only when no profile exists. Instances are immutable once built and compare by
 * value through both parts.
 */
package com.jalvelio.dto.fsr;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.ALWAYS;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_ABSENT;

/**
 * States of the file system recorder.
 */
@JsonInclude(value = ALWAYS)
public class FsrTransferModel {

	/**
	 * The global user model.
	 */
	@JsonProperty(value = "userModel")
	private final UserModel userModel;

	/**
	 * An optional profile model; when present its enabled state takes precedence over the user model.
	 */
	@JsonProperty(value = "profileModel")
	@JsonInclude(value = NON_ABSENT)
	private final Optional<ProfileModel> profileModel;

	/**
	 * Builds a disabled user model with no profile, so isProfiled and isEnabled both return false.
	 */
	public FsrTransferModel() {
		this(
				new UserModel(false),
				Optional.empty()
		);
	}

	@JsonCreator
	public FsrTransferModel(
			@JsonProperty(value = "userModel") final UserModel userModel,
			@JsonProperty(value = "profileModel") final Optional<ProfileModel> profileModel) {

		// A null user model, for example when the JSON has no userModel key, is replaced with a
		// disabled one, so isEnabled, equals and hashCode can call it directly; the profile value
		// is stored as given.
		this.userModel = userModel == null ? new UserModel() : userModel;
		this.profileModel = profileModel;
	}

	public UserModel getUserModel() {
		return userModel;
	}

	public Optional<ProfileModel> getProfileModel() {
		return profileModel;
	}

	@JsonIgnore
	public boolean isProfiled() {
		return profileModel.isPresent();
	}

	/**
	 * Profile enabled state overrides user model state (even if false).
	 *
	 * @return Returns true if this model is enabled false otherwise.
	 */
	@JsonIgnore
	public boolean isEnabled() {
		// Example: an enabled user model with a profile whose enabled is false gives false, while
		// the same user model with no profile gives true.
		return profileModel
				.map(ProfileModel::isEnabled)
				.orElseGet(userModel::isEnabled);
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}

		// Comparing exact classes means a subclass instance is never equal to this one, which
		// keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final FsrTransferModel that = (FsrTransferModel) o;

		if (!userModel.equals(that.userModel)) {
			return false;
		}

		return profileModel.equals(that.profileModel);

	}

	@Override
	public int hashCode() {

		int result = userModel.hashCode();
		// Uses the usual 31-multiplier pattern; an enabled user model (hash 1) and an enabled
		// profile (hash 1) give 31 * 1 + 1 = 32.
		result = 31 * result + profileModel.hashCode();

		return result;
	}

	@JsonInclude(value = ALWAYS)
	public static class UserModel {

		@JsonProperty(value = "enabled")
		private final boolean enabled;

		public UserModel() {
			this(false);
		}

		@JsonCreator
		public UserModel(
				@JsonProperty(value = "enabled") final boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public boolean equals(final Object o) {

			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			final UserModel userModel = (UserModel) o;

			return enabled == userModel.enabled;

		}

		@Override
		public int hashCode() {
			return enabled ? 1 : 0;
		}
	}

	@JsonInclude(value = ALWAYS)
	public static class ProfileModel {

		@JsonProperty(value = "enabled")
		private final boolean enabled;

		public ProfileModel() {
			this(false);
		}

		@JsonCreator
		public ProfileModel(
				@JsonProperty(value = "enabled") final boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		@Override
		public boolean equals(final Object o) {

			if (this == o) {
				return true;
			}

			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			final ProfileModel profileModel = (ProfileModel) o;

			return enabled == profileModel.enabled;

		}

		@Override
		public int hashCode() {
			return enabled ? 1 : 0;
		}
	}

}
