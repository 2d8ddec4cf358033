/*
 * Supplies icon sets for three kinds of system state node: the root, writer entries and mode
 * entries. Each set maps every rule source to the images used when a node's state comes from that
 * source. Feature and none sources get a NoneSourceImages built on the set itself, and system and
 * profile sources get plain BrokenSourceImages. User and default sources use BrokenSourceImages
 * subclasses that override only the images that node kind shows. The constructor creates one
 * instance of each set, and each set builds its map once.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
class SystemStateUiImages {

  /**
   * Created once in the constructor; the getters return these same instances every time.
   */
  private final EntryImages mode;
  private final EntryImages rootModelImages;
  private final EntryImages writer;

  SystemStateUiImages() {
    mode = new ModeImages();
    rootModelImages = new RootModelImages();
    writer = new WriterImages();
  }

  EntryImages mode() {
    return mode;
  }

  EntryImages rootModel() {
    return rootModelImages;
  }

  EntryImages writer() {
    return writer;
  }

  private static class WriterImages extends EntryImages {

    /**
     * One entry per source put in the constructor; ImmutableMap.get returns null for any other
     * key, and putting the same source twice would make build() throw.
     */
    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    WriterImages() {
      ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
      // Feature and none sources both get a NoneSourceImages built on this writer set, while
      // system and profile get plain BrokenSourceImages.
      builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
      builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.USER, new UserSourceImages());
      builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
      builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
      sourceMap = builder.build();
    }

    @Override
    public UiImage none() {
      return UiImage.SYSTEM_STATE_WRITER;
    }

    @Override
    public UiImage childIncluded() {
      // Writers have no child-included image; asking for one throws, so callers must not request
      // it for writer entries.
      throw new UnsupportedOperationException();
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    /**
     * A default rule on a writer overrides only the included image; all others come from
     * BrokenSourceImages.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_WRITER_DEFAULT_INCLUDED;
      }
    }

    /**
     * User rules give writers separate images for included, explicitly included and excluded.
     */
    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_WRITER_USER_INCLUDED;
      }

      @Override
      public UiImage explicitlyIncluded() {
        return UiImage.SYSTEM_STATE_WRITER_USER_EXPLICIT_INCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.SYSTEM_STATE_WRITER_USER_EXCLUDED;
      }
    }
  }

  /**
   * Root set: unlike writers it returns a child-included image and, for user and default rules, an
   * included-child-excluded variant.
   */
  private static class RootModelImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    RootModelImages() {
      ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
      // Same source layout as the writer set, with root-specific subclasses for user and default.
      builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
      builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.USER, new UserSourceImages());
      builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
      builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
      sourceMap = builder.build();
    }

    @Override
    public UiImage none() {
      return UiImage.SYSTEM_STATE;
    }

    @Override
    public UiImage childIncluded() {
      return UiImage.SYSTEM_STATE_CHILD_INCLUDED;
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_DEFAULT_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.SYSTEM_STATE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
      }
    }

    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_USER_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.SYSTEM_STATE_USER_INCLUDED_CHILD_EXCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.SYSTEM_STATE_USER_EXCLUDED;
      }
    }
  }

  /**
   * Mode set: every overridden included and included-child-excluded image is
   * SYSTEM_STATE_MODE_CHILD_INCLUDED, and a user exclusion shows the same image as none().
   */
  private static class ModeImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    ModeImages() {
      ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
      builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
      builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.USER, new UserSourceImages());
      builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
      builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
      sourceMap = builder.build();
    }

    @Override
    public UiImage none() {
      return UiImage.SYSTEM_STATE_MODE;
    }

    @Override
    public UiImage childIncluded() {
      return UiImage.SYSTEM_STATE_MODE_CHILD_INCLUDED;
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    /**
     * Default and user rules show the child-included mode image whether or not a child is
     * excluded.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_MODE_CHILD_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.SYSTEM_STATE_MODE_CHILD_INCLUDED;
      }
    }

    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.SYSTEM_STATE_MODE_CHILD_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.SYSTEM_STATE_MODE_CHILD_INCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.SYSTEM_STATE_MODE;
      }
    }
  }
}
