/*
 * Output target for one item, giving its path, a writer for its content, deletion, and metadata
 * writing inherited from EntryOutput; Adapter forwards every call to a wrapped output.
 */
package com.jalvelio.scan;

import java.io.IOException;

public interface ItemOutput extends EntryOutput {
	ItemOutputPath getOutputPath();

	ItemWriter createWriter(boolean overwrite) throws IOException;

	void delete() throws IOException;

	/**
	 * Subclasses override only the methods they need and rely on the rest passing unchanged to
	 * itemOutput.
	 */
	class Adapter implements ItemOutput {
		protected final ItemOutput itemOutput;

		public Adapter(ItemOutput itemOutput) {
			this.itemOutput = itemOutput;
		}

		/** {@inheritDoc} */
		@Override
		public ItemOutputPath getOutputPath() {
			return itemOutput.getOutputPath();
		}

		/** {@inheritDoc} */
		@Override
		public ItemWriter createWriter(boolean overwrite) throws IOException {
			return itemOutput.createWriter(overwrite);
		}

		/** {@inheritDoc} */
		@Override
		public void delete() throws IOException {
			itemOutput.delete();
		}

		/** {@inheritDoc} */
		@Override
		public void writeMeta() throws IOException {
			itemOutput.writeMeta();
		}
	}
}
