package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Output to a mount point.
 */
public interface MountOutput {
	/**
	 * Get the root output path for the specified tree path.
	 */
	default Path getRootPath(TreePath path) {
		// By default the root path is the same as the node output path for the same tree path.
		return getNodeOutputPath(path);
	}

	/**
	 * Create root output if it doesn't already exist.
	 *
	 * @param path Root tree path.
	 */
	void createRoot(TreePath path) throws IOException;

	/**
	 * Get node path relative to specified tree path.
	 *
	 * @param path Path to calculate relative path for.
	 * @return Relative path for node.
	 */
	Path getNodeOutputPath(TreePath path);

	/**
	 * Get item path relative to specified file path.
	 *
	 * @param path Tree path of the item.
	 * @return Item path relative to specified file path.
	 */
	ItemOutputPath getItemOutputPath(TreePath path);

	/**
	 * Creates the output for one item, where restoreExtra controls whether the extra metadata is
	 * applied.
	 */
	ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extra, boolean restoreExtra);

	/**
	 * Create folder on system.
	 */
	Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extra, boolean restoreExtra);

	/**
	 * Create symbolic link on system.
	 */
	Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra);

	/**
	 * Create symbolic link on system.
	 */
	Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra);

	/**
	 * Forwards every call to the wrapped output, including getRootPath, so the wrapped default or
	 * override applies.
	 */
	class Adapter implements MountOutput {
		protected final MountOutput mountOutput;

		public Adapter(MountOutput mountOutput) {
			this.mountOutput = mountOutput;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Path getRootPath(TreePath path) {
			return mountOutput.getRootPath(path);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void createRoot(TreePath path) throws IOException {
			mountOutput.createRoot(path);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Path getNodeOutputPath(TreePath path) {
			return mountOutput.getNodeOutputPath(path);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ItemOutputPath getItemOutputPath(TreePath path) {
			return mountOutput.getItemOutputPath(path);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ItemOutput createItem(ItemOutputPath path, long size, String dataFormat, long lastModified, ExtraMap extra, boolean restoreExtra) {
			return mountOutput.createItem(path, size, dataFormat, lastModified, extra, restoreExtra);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Optional<NodeOutput> createNode(TreePath originalPath, TreePath alternatePath, long lastModified, ExtraMap extra, boolean restoreExtra) {
			return mountOutput.createNode(originalPath, alternatePath, lastModified, extra, restoreExtra);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Optional<LinkOutput> createNodeLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra) {
			return mountOutput.createNodeLink(path, lastModified, extra, restoreExtra);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Optional<LinkOutput> createItemLink(TreePath path, long lastModified, ExtraMap extra, boolean restoreExtra) {
			return mountOutput.createItemLink(path, lastModified, extra, restoreExtra);
		}
	}
}
