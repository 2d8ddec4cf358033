/*
 * Supplies the icon sets for each kind of entry in a file tree: plain items, nodes, disks, network
 * shares, local and network modes, the computer and the network. Each image-set class builds an
 * immutable map from rule Source to a SourceImages object once, in its constructor, and source()
 * looks that object up. A caller picks an image in two steps: first by where the rule came from,
 * then by the inclusion state it produced. States a class does not override keep the behaviour of
 * NoneSourceImages or BrokenSourceImages, and a few states throw instead of returning an image.
 */
package com.jalvelio.ui.files;

import static com.jalvelio.ui.images.UiImage.*;
import static com.jalvelio.ui.model.TreeUiRule.Source.DEFAULT;
import static com.jalvelio.ui.model.TreeUiRule.Source.FEATURE;
import static com.jalvelio.ui.model.TreeUiRule.Source.NONE;
import static com.jalvelio.ui.model.TreeUiRule.Source.PROFILE;
import static com.jalvelio.ui.model.TreeUiRule.Source.SYSTEM;
import static com.jalvelio.ui.model.TreeUiRule.Source.USER;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule.Source;
import com.jalvelio.ui.model.UiNodeImages;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

/**
 * Spring manages this class as a bean, with default singleton scope since no scope is given. Every
 * field is final and each map is immutable, so all callers share the same image objects. Two
 * accessor names differ from their fields: localVolume() returns disk and networkVolume() returns
 * networkShare.
 */
@Component
class FilesUiImages {
	/**
	 * Each set is created eagerly with the component, and its constructor builds its own source
	 * map, so that work is done once.
	 */
	private final ItemImages item = new ItemImages();
	private final NodeImages node = new NodeImages();
	private final DiskImages disk = new DiskImages();
	private final NetworkShareImages networkShare = new NetworkShareImages();
	private final LocalModeImages localMode = new LocalModeImages();
	private final ComputerImages computer = new ComputerImages();
	private final NetworkModeImages networkMode = new NetworkModeImages();
	private final NetworkImages network = new NetworkImages();

	/**
	 * Declared as EntryImages, so callers of item(), localMode(), computer(), networkMode() and
	 * network() see only the base type. node() and the two volume accessors return the concrete
	 * classes, which extend UiNodeImages and so also offer logical().
	 */
	EntryImages item() {
		return item;
	}

	NodeImages node() {
		return node;
	}

	/**
	 * Local volumes use the disk set. For example, localVolume().source(DEFAULT).included() yields
	 * DISK_DEFAULT_INCLUDED.
	 */
	DiskImages localVolume() {
		return disk;
	}

	/**
	 * Network volumes use the share set, so networkVolume().none() gives NETWORK_SHARE.
	 */
	NetworkShareImages networkVolume() {
		return networkShare;
	}

	EntryImages localMode() {
		return localMode;
	}

	EntryImages computer() {
		return computer;
	}

	EntryImages networkMode() {
		return networkMode;
	}

	EntryImages network() {
		return network;
	}

	/**
	 * Fixed images with no per-source lookup: a deleted or malware item gets the same image
	 * whatever rule Source applies.
	 */
	UiImage deleted() {
		return ITEM_DELETED;
	}

	UiImage malware() {
		return ITEM_MALWARE;
	}

	/**
	 * Image set for leaf items. Unlike the node, disk and share sets it has no logical() image,
	 * and it has no child-included image.
	 */
	private static class ItemImages extends EntryImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		ItemImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			// `this` is passed while sourceMap is still unassigned, so the FEATURE, SYSTEM and
			// NONE image objects must not call back into source() from their constructors.
			sourceImagesBuilder.put(FEATURE, new FeatureSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new SystemSourceImages(this));
			sourceImagesBuilder.put(PROFILE, new ProfileSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			// Each Source key may be put only once. ImmutableMap.Builder.build() throws
			// IllegalArgumentException on a duplicate key, so a second entry for the same source
			// fails when the bean is created.
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage none() {
			return ITEM;
		}

		@Override
		public UiImage childIncluded() {
			// No child-included image exists for items, and the call throws
			// UnsupportedOperationException, so callers must not request it for an item entry.
			throw new UnsupportedOperationException();
		}

		@Override
		public SourceImages source(final Source source) {
			// Plain map lookup: each of the six Source constants put in the constructor returns
			// its object, and a Source without an entry returns null. A new Source constant
			// therefore needs a put in every set's constructor.
			return sourceMap.get(source);
		}

		/**
		 * Only included and excluded have item images here; every other state keeps
		 * BrokenSourceImages behaviour.
		 */
		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return ITEM_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage excluded() {
				return ITEM_DEFAULT_EXCLUDED;
			}

		}

		/**
		 * User rules on items cover the included, excluded, filter and global states. The two
		 * child-excluded states throw, so they must not be requested for a user-sourced item.
		 */
		private static class UserSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return ITEM_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				throw new UnsupportedOperationException();
			}

			@Override
			public UiImage excluded() {
				return ITEM_USER_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return ITEM_USER_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				throw new UnsupportedOperationException();
			}

			@Override
			public UiImage filterExcluded() {
				return ITEM_USER_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return ITEM_USER_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Profile rules on items differ from user rules. includedChildExcluded throws, but
		 * filterIncludedChildExcluded returns the same image as filterIncluded instead of
		 * throwing.
		 */
		private static class ProfileSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return ITEM_PROFILE_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				throw new UnsupportedOperationException();
			}

			@Override
			public UiImage excluded() {
				return ITEM_PROFILE_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return ITEM_PROFILE_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return ITEM_PROFILE_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return ITEM_PROFILE_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return ITEM_PROFILE_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Keeps NoneSourceImages behaviour for every state except global exclusion, which has its
		 * own image. For example, source(SYSTEM).globalExcluded() yields
		 * ITEM_SYSTEM_GLOBAL_EXCLUDED.
		 */
		private static class SystemSourceImages extends NoneSourceImages {
			SystemSourceImages(final EntryImages entryImages) {
				super(entryImages);
			}

			@Override
			public UiImage globalExcluded() {
				return ITEM_SYSTEM_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Used only for FEATURE on items; the node, disk and share sets map FEATURE to a plain
		 * NoneSourceImages instead.
		 */
		private static class FeatureSourceImages extends NoneSourceImages {
			FeatureSourceImages(final EntryImages entryImages) {
				super(entryImages);
			}

			/**
			 * A feature-sourced item shows the user-included image in both the plain and the
			 * filter case, so it looks the same as a user inclusion.
			 */
			@Override
			public UiImage included() {
				return ITEM_USER_INCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return ITEM_USER_INCLUDED;
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class NodeImages extends UiNodeImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		NodeImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			// FEATURE and NONE behave alike but get separate NoneSourceImages instances, both
			// bound to this set.
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new SystemSourceImages(this));
			sourceImagesBuilder.put(PROFILE, new ProfileSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage logical() {
			return NODE_LOGICAL;
		}

		@Override
		public UiImage none() {
			return NODE;
		}

		@Override
		public UiImage childIncluded() {
			// Unlike ItemImages, nodes return a real image here instead of throwing.
			return NODE_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		/**
		 * Node defaults add an included-child-excluded image to the item-style included and
		 * excluded images; the filter and global states still come from BrokenSourceImages.
		 */
		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NODE_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NODE_DEFAULT_EXCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NODE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
			}
		}

		/**
		 * Every one of the seven states has its own NODE_USER image. The disk and share user
		 * classes repeat this layout with their own prefixes.
		 */
		private static class UserSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return NODE_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NODE_USER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NODE_USER_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return NODE_USER_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return NODE_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return NODE_USER_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return NODE_USER_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Same layout as the user class, with NODE_PROFILE images. Here
		 * filterIncludedChildExcluded has its own image, unlike the item profile class.
		 */
		private static class ProfileSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return NODE_PROFILE_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NODE_PROFILE_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NODE_PROFILE_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return NODE_PROFILE_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return NODE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return NODE_PROFILE_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return NODE_PROFILE_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Global exclusion is the only SYSTEM state with a node-specific image; the other states
		 * keep NoneSourceImages behaviour.
		 */
		private static class SystemSourceImages extends NoneSourceImages {
			SystemSourceImages(final EntryImages entryImages) {
				super(entryImages);
			}

			@Override
			public UiImage globalExcluded() {
				return NODE_SYSTEM_GLOBAL_EXCLUDED;
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class DiskImages extends UiNodeImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		DiskImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new SystemSourceImages(this));
			sourceImagesBuilder.put(PROFILE, new ProfileSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage logical() {
			return DISK_LOGICAL;
		}

		@Override
		public UiImage none() {
			return DISK;
		}

		@Override
		public UiImage childIncluded() {
			return DISK_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return DISK_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return DISK_DEFAULT_INCLUDED_CHILD_EXCLUDED;
			}
		}

		private static class UserSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return DISK_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return DISK_USER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return DISK_USER_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return DISK_USER_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return DISK_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return DISK_USER_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return DISK_USER_GLOBAL_EXCLUDED;
			}
		}

		private static class ProfileSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return DISK_PROFILE_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return DISK_PROFILE_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return DISK_PROFILE_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return DISK_PROFILE_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return DISK_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return DISK_PROFILE_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return DISK_PROFILE_GLOBAL_EXCLUDED;
			}
		}

		/**
		 * Global exclusion by a system rule is the only SYSTEM state with a disk-specific image.
		 */
		private static class SystemSourceImages extends NoneSourceImages {
			SystemSourceImages(final EntryImages entryImages) {
				super(entryImages);
			}

			@Override
			public UiImage globalExcluded() {
				return DISK_SYSTEM_GLOBAL_EXCLUDED;
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
	public static class NetworkShareImages extends UiNodeImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		NetworkShareImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new SystemSourceImages(this));
			sourceImagesBuilder.put(PROFILE, new ProfileSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage logical() {
			return NETWORK_SHARE_LOGICAL;
		}

		@Override
		public UiImage none() {
			return NETWORK_SHARE;
		}

		@Override
		public UiImage childIncluded() {
			return NETWORK_SHARE_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NETWORK_SHARE_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_SHARE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
			}
		}

		private static class UserSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return NETWORK_SHARE_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_SHARE_USER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NETWORK_SHARE_USER_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return NETWORK_SHARE_USER_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return NETWORK_SHARE_USER_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return NETWORK_SHARE_USER_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return NETWORK_SHARE_USER_GLOBAL_EXCLUDED;
			}
		}

		private static class ProfileSourceImages implements SourceImages {
			@Override
			public UiImage included() {
				return NETWORK_SHARE_PROFILE_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_SHARE_PROFILE_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NETWORK_SHARE_PROFILE_EXCLUDED;
			}

			@Override
			public UiImage filterIncluded() {
				return NETWORK_SHARE_PROFILE_FILTER_INCLUDED;
			}

			@Override
			public UiImage filterIncludedChildExcluded() {
				return NETWORK_SHARE_PROFILE_FILTER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage filterExcluded() {
				return NETWORK_SHARE_PROFILE_FILTER_EXCLUDED;
			}

			@Override
			public UiImage globalExcluded() {
				return NETWORK_SHARE_PROFILE_GLOBAL_EXCLUDED;
			}
		}

		private static class SystemSourceImages extends NoneSourceImages {
			SystemSourceImages(final EntryImages entryImages) {
				super(entryImages);
			}

			@Override
			public UiImage globalExcluded() {
				return NETWORK_SHARE_SYSTEM_GLOBAL_EXCLUDED;
			}
		}
	}

	/**
	 * Image set for the local-mode entry. SYSTEM and PROFILE map to plain BrokenSourceImages, so
	 * neither source has an image of its own here. The USER and DEFAULT classes reduce the states
	 * to two pictures: LOCAL_MODE_CHILD_INCLUDED for both included states, and LOCAL_MODE for a
	 * user exclusion.
	 */
	private static class LocalModeImages extends EntryImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		LocalModeImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			// Each key gets its own BrokenSourceImages instance. The computer, network-mode and
			// network sets do the same.
			sourceImagesBuilder.put(SYSTEM, new BrokenSourceImages());
			sourceImagesBuilder.put(PROFILE, new BrokenSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage none() {
			return LOCAL_MODE;
		}

		@Override
		public UiImage childIncluded() {
			return LOCAL_MODE_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		/**
		 * Both included states show the child-included mode image. For example,
		 * source(DEFAULT).includedChildExcluded() returns LOCAL_MODE_CHILD_INCLUDED, the same
		 * value childIncluded() gives.
		 */
		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return LOCAL_MODE_CHILD_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return LOCAL_MODE_CHILD_INCLUDED;
			}
		}

		private static class UserSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return LOCAL_MODE_CHILD_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return LOCAL_MODE_CHILD_INCLUDED;
			}

			/**
			 * A user exclusion shows LOCAL_MODE, the same image none() returns, so an excluded
			 * entry and an entry with no rule look alike.
			 */
			@Override
			public UiImage excluded() {
				return LOCAL_MODE;
			}
		}
	}

	/**
	 * Image set for the computer entry. It uses the same source layout as local mode, but its
	 * default and user states have their own COMPUTER images instead of reusing the child-included
	 * one.
	 */
	private static class ComputerImages extends EntryImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		ComputerImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new BrokenSourceImages());
			sourceImagesBuilder.put(PROFILE, new BrokenSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage none() {
			return COMPUTER;
		}

		@Override
		public UiImage childIncluded() {
			return COMPUTER_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return COMPUTER_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return COMPUTER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
			}
		}

		/**
		 * Only included, includedChildExcluded and excluded are overridden; the filter and global
		 * states keep BrokenSourceImages behaviour.
		 */
		private static class UserSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return COMPUTER_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return COMPUTER_USER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return COMPUTER_USER_EXCLUDED;
			}
		}
	}

	/**
	 * Image set for the network-mode entry, built like LocalModeImages. Both included states show
	 * NETWORK_MODE_CHILD_INCLUDED, and a user exclusion shows NETWORK_MODE, which none() also
	 * returns.
	 */
	private static class NetworkModeImages extends EntryImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		NetworkModeImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new BrokenSourceImages());
			sourceImagesBuilder.put(PROFILE, new BrokenSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage none() {
			return NETWORK_MODE;
		}

		@Override
		public UiImage childIncluded() {
			return NETWORK_MODE_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			return sourceMap.get(source);
		}

		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NETWORK_MODE_CHILD_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_MODE_CHILD_INCLUDED;
			}
		}

		private static class UserSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NETWORK_MODE_CHILD_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_MODE_CHILD_INCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NETWORK_MODE;
			}
		}
	}

	/**
	 * Image set for the network entry, the network counterpart of ComputerImages, with its own
	 * NETWORK default and user images. For example, source(USER).excluded() yields
	 * NETWORK_USER_EXCLUDED, while source(SYSTEM) gives a plain BrokenSourceImages.
	 */
	private static class NetworkImages extends EntryImages {
		private final ImmutableMap<Source, SourceImages> sourceMap;

		NetworkImages() {
			final ImmutableMap.Builder<Source, SourceImages> sourceImagesBuilder = ImmutableMap.builder();
			sourceImagesBuilder.put(FEATURE, new NoneSourceImages(this));
			sourceImagesBuilder.put(SYSTEM, new BrokenSourceImages());
			sourceImagesBuilder.put(PROFILE, new BrokenSourceImages());
			sourceImagesBuilder.put(USER, new UserSourceImages());
			sourceImagesBuilder.put(DEFAULT, new DefaultSourceImages());
			sourceImagesBuilder.put(NONE, new NoneSourceImages(this));

			sourceMap = sourceImagesBuilder.build();
		}

		@Override
		public UiImage none() {
			return NETWORK;
		}

		@Override
		public UiImage childIncluded() {
			return NETWORK_CHILD_INCLUDED;
		}

		@Override
		public SourceImages source(final Source source) {
			// Returns null for any Source that is not one of the six keys put in the constructor,
			// as in every set here.
			return sourceMap.get(source);
		}

		/**
		 * Only the two included states get network images. The excluded, filter and global states
		 * keep BrokenSourceImages behaviour.
		 */
		private static class DefaultSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NETWORK_DEFAULT_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_DEFAULT_INCLUDED_CHILD_EXCLUDED;
			}
		}

		private static class UserSourceImages extends BrokenSourceImages {
			@Override
			public UiImage included() {
				return NETWORK_USER_INCLUDED;
			}

			@Override
			public UiImage includedChildExcluded() {
				return NETWORK_USER_INCLUDED_CHILD_EXCLUDED;
			}

			@Override
			public UiImage excluded() {
				return NETWORK_USER_EXCLUDED;
			}
		}
	}
}
