/*
 * Immutable per-type notification setting: whether it is enabled, when recipients are notified and
 * how logs are attached. The JSON creator defaults a missing flag to true and a missing strategy
 * to NEVER. The Builder copies or assembles values and passes them through that creator.
 */
package com.jalvelio.dto.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class NotificationModel {

	/**
	 * <p>Flag indicating whether a given notification type is enabled. Defaults to true.</p>
	 */
	@JsonInclude(JsonInclude.Include.ALWAYS)
	private final Boolean enabled;

	/**
	 * <p>Strategy for notifying recipients. Defaults to NEVER.</p>
	 */
	private final NotifyStrategy notify;

	/**
	 * <p>Strategy for attaching log files to emails sent for this notification type.</p>
	 */
	private final AttachmentModel attachments;

	@JsonCreator
	public NotificationModel(@JsonProperty("enabled") Boolean enabled,
							 @JsonProperty("notify") NotifyStrategy notify,
							 @JsonProperty("attachments") AttachmentModel attachments) {
		this.enabled = enabled != null ? enabled : true;
		this.notify = Optional.ofNullable(notify).orElse(NotifyStrategy.NEVER);
		// No default here: attachments stays null when absent, so callers must check for null.
		this.attachments = attachments;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public NotifyStrategy getNotify() {
		return notify;
	}

	public AttachmentModel getAttachments() {
		return attachments;
	}

	@Override
	public String toString() {
		return "NotificationModel{" + "enabled=" + enabled + ", notify=" + notify + ", attachments=" + attachments + '}';
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;

		if (!(o instanceof NotificationModel)) return false;

		var that = (NotificationModel) o;

		// Enum constants are singletons, so == compares notify exactly.
		return Objects.equals(enabled, that.enabled) && this.notify == that.notify && Objects.equals(attachments, that.attachments);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(enabled, notify, attachments);
	}

	public static class Builder {

		/**
		 * Primitive, so a fresh builder yields enabled=false, unlike the constructor's true
		 * default for JSON that leaves the flag out.
		 */
		private boolean enabled;
		private NotifyStrategy notify;
		private AttachmentModel attachments;

		public Builder() {
		}

		public Builder(NotificationModel model) {
			// getEnabled() is never null after construction, so this unboxing cannot throw.
			enabled = model.getEnabled();
			notify = model.getNotify();
			attachments = model.getAttachments();
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder notify(NotifyStrategy notify) {
			this.notify = notify;
			return this;
		}

		public Builder attachments(AttachmentModel attachments) {
			this.attachments = attachments;
			return this;
		}

		public NotificationModel build() {
			return new NotificationModel(enabled, notify, attachments);
		}
	}
}
