package com.jalvelio.scan;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.treepath.TreePath;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Input for a mounted source, used to open items and links and to check, recall and create stubs.
 */
public interface MountInput {
	/**
	 * Connect the mount point.
	 *
	 * @param connectionManager Manager used to connect paths.
	 */
	void connectPath(ConnectionManager connectionManager);

	/**
	 * Open input for a single item to be backed up.
	 *
	 * @return Input for file.
	 * @throws IOException If an IOException occurred.
	 */
	ItemInput openItem(ScanItem item) throws IOException;

	/**
	 * Open input for a single link to be backed up.
	 *
	 * @return Input for link.
	 * @throws IOException If an IOException occurred.
	 */
	LinkInput openLink(ScanNodeLink item) throws IOException;

	/**
	 * Open rehydration interface for a single item.
	 *
	 * @return Interface for rehydration.
	 * @throws IOException If an IOException occurred.
	 */
	ItemRehydrationInput openItemRehydrationInput(TreePath logicalPath, TreePath physicalPath) throws IOException;

	boolean isItemRehydrated(TreePath logicalPath, TreePath physicalPath) throws IOException;

	StubResult getStub(ScanItem item) throws IOException;

	long stub(TreePath logicalPath, TreePath physicalPath, UUID accountId, long lastModified, Thumbprint thumbprint) throws IOException;

	/**
	 * Stubbing outcome in one of three states: refused with a reason, a stubbing candidate, or
	 * already stubbed.
	 */
	class StubResult {
		private final String reason;
		/**
		 * Stub information, if stubbed.
		 */
		private final Stub stub;

		private StubResult(String reason, Stub stub) {
			this.reason = reason;
			this.stub = stub;
		}

		/**
		 * Indicate that stubbing is not supported for the provider.
		 *
		 * @return StubResult indicating no.
		 */
		public static StubResult unsupported() {
			// This is the same as no with the reason "unsupported".
			return no("unsupported");
		}

		/**
		 * Indicate that the item cannot be stubbed, with a given reason.
		 *
		 * @param reason Reason why there is no.
		 * @return StubResult indicating no.
		 */
		public static StubResult no(String reason) {
			Preconditions.checkNotNull(reason, "reason");
			return new StubResult(reason, null);
		}

		/**
		 * Indicate that the stub is valid and could be stubbed if selected.
		 *
		 * @return Result indicating the entry can be selected for stubbing.
		 */
		public static StubResult candidate() {
			// Having neither a reason nor a stub marks the item as a candidate.
			return new StubResult(null, null);
		}

		/**
		 * Indicate stub stored for the provider.
		 *
		 * @param stub Stub information.
		 * @return Result indicating stub information.
		 */
		public static StubResult stubbed(Stub stub) {
			return new StubResult(null, stub);
		}

		/**
		 * Has this item been stubbed?
		 *
		 * @return True if this item has been stubbed.
		 */
		public boolean isStubbed() {
			return stub != null;
		}

		/**
		 * Is this item a candidate for stubbing?
		 *
		 * @return True if this item is a candidate for stubbing.
		 */
		public boolean isStubbable() {
			// An item is stubbable only when it has neither a reason nor a stub.
			return reason == null && stub == null;
		}

		/**
		 * Fetch the stub information.
		 *
		 * @return Stub information stored in the provider.
		 */
		public Stub getStub() {
			// Throws IllegalStateException unless the result came from stubbed.
			Preconditions.checkState(stub != null, "not stubbed");
			return stub;
		}

		public String getWhyNot() {
			// Throws IllegalStateException unless the result came from no or unsupported.
			Preconditions.checkState(reason != null, "stubbed or stubbable");
			return reason;
		}
	}

	/**
	 * Connects paths before they are read, with an overload for each path type.
	 */
	interface ConnectionManager {
		/**
		 * Connect a path.
		 *
		 * @param path Path to connect.
		 * @return true if connected.
		 */
		boolean connect(Path path);

		/**
		 * Connect a path.
		 *
		 * @param path Path to connect.
		 * @return true if connected.
		 */
		boolean connect(TreePath path);
	}
}
