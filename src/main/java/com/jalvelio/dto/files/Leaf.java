package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A child entry of a {@link Node} as sent over REST. The concrete kind travels as the JSON "type"
 * property, so the UI can read back the same subtype that the service wrote.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "item", value = LeafItem.class),
               @JsonSubTypes.Type(name = "node", value = LeafNode.class),
               @JsonSubTypes.Type(name = "mount", value = LeafMount.class),
               @JsonSubTypes.Type(name = "local", value = LeafLocalVolume.class),
               @JsonSubTypes.Type(name = "special", value = LeafSpecialVolume.class),
               @JsonSubTypes.Type(name = "network", value = LeafNetworkVolume.class),
               @JsonSubTypes.Type(name = "deleted", value = LeafItemDeleted.class),
               @JsonSubTypes.Type(name = "malware", value = LeafItemMalware.class)})
public interface Leaf {

	/**
	 * Change state of an item against the previous backup.
	 */
	enum State {
		/**
		 * Renaming a constant is harmless, but changing a key changes the JSON the UI reads and
		 * writes.
		 */
		UNCHANGED("unchanged"),
		ADDED("added"),
		META_CHANGED("meta_changed"),
		DATA_CHANGED("data_changed");

		private final String key;

		State(String key) {
			this.key = key;
		}

		/**
		 * The lower-case key, not the constant name, is what appears in JSON (both ways).
		 */
		@JsonValue
		public String value() {
			return key;
		}
	}

	/**
	 * Error met while reading an entry.
	 */
	enum Error {
		/**
		 * Under Jackson's default settings, a string that matches no key fails to deserialize.
		 */
		OFFLINE("offline"),
		SCAN_ERROR("scan_error"),
		META_ERROR("meta_error"),
		PROCESS_ERROR("process_error"),
		PROCESS_FATAL("process_fatal"),
		SERVER_FATAL("server_fatal"),
		LOGICAL("logical");

		private final String key;

		Error(String key) {
			this.key = key;
		}

		/**
		 * As with State, the key, not the constant name, appears in JSON in both directions.
		 */
		@JsonValue
		public String value() {
			return key;
		}
	}

	/**
	 * State of a malware finding on an item.
	 */
	enum MalwareEntryState {
		/**
		 * These keys are part of the JSON contract, just like the State and Error keys.
		 */
		DETECTED("detected"),
		DELETED("deleted"),
		REVERTED("reverted");

		private final String key;

		MalwareEntryState(String key) {
			this.key = key;
		}

		@JsonValue
		public String value() {
			return key;
		}
	}

	/**
	 * Returns the name of the entry.
	 */
	String getName();

	/**
	 * Calls the visitor's method for this entry's kind.
	 */
	void accept(LeafVisitor visitor);

}
