package com.jalvelio.scan;

/**
 * Visitor that returns booleans for each entry visit.
 */
public interface BooleanScanEntryVisitor {

	/**
	 * Each visit returns a boolean whose meaning is left to the caller, one overload per scan
	 * entry type.
	 */
	boolean visit(ScanItem item);

	boolean visit(ScanNode node);

	boolean visit(ScanError error);

	boolean visit(ScanNodeLink nodeLink);

	boolean visit(ScanNodeListingStart nodeListingStart);

	boolean visit(ScanNodeListingEnd nodeListingEnd);

	boolean visit(ScanNodeEnd nodeEnd);

	/**
	 * Visitor that accepts every entry type by returning true for all of them.
	 */
	BooleanScanEntryVisitor ALL = new BooleanScanEntryVisitor() {
		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanItem item) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanNode node) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanError error) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanNodeLink nodeLink) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanNodeListingStart nodeListingStart) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanNodeListingEnd nodeListingEnd) {
			return true;
		}

		/** {@inheritDoc} */
		@Override
		public boolean visit(ScanNodeEnd nodeEnd) {
			return true;
		}
	};

	/**
	 * Create a new visitor that will run a given runnable before running each operation on the child visitor.
	 *
	 * @param runnable Runnable to run before each visit.
	 * @param visitor  Child visitor.
	 * @return New visitor that will run a given runnable before running each operation on the child visitor.
	 */
	static BooleanScanEntryVisitor beforeEach(Runnable runnable, BooleanScanEntryVisitor visitor) {
		// The runnable runs before delegating, even when the child visitor returns false or
		// throws.
		return new BooleanScanEntryVisitor() {
			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanItem item) {
				runnable.run();
				return visitor.visit(item);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanNode node) {
				runnable.run();
				return visitor.visit(node);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanNodeLink nodeLink) {
				runnable.run();
				return visitor.visit(nodeLink);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanError error) {
				runnable.run();
				return visitor.visit(error);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanNodeListingStart nodeListingStart) {
				runnable.run();
				return visitor.visit(nodeListingStart);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanNodeListingEnd nodeListingEnd) {
				runnable.run();
				return visitor.visit(nodeListingEnd);
			}

			/** {@inheritDoc} */
			@Override
			public boolean visit(ScanNodeEnd nodeEnd) {
				runnable.run();
				return visitor.visit(nodeEnd);
			}
		};
	}
}
