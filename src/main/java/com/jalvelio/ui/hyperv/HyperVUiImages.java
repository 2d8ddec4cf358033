/*
 * Supplies the tree icons for the four kinds of Hyper-V entries: mode, server, host and virtual
 * machine. Each kind is an EntryImages holding an immutable map from TreeUiRule.Source to a
 * SourceImages, so a caller picks the icon set first by the entry's kind and then by the source of
 * its rule. FEATURE and NONE map to a NoneSourceImages built around the owning EntryImages, and
 * SYSTEM and PROFILE map to a plain BrokenSourceImages. USER and DEFAULT map to kind-specific
 * subclasses that override only some states and inherit the rest from BrokenSourceImages. The four
 * instances are created once per component and returned by the accessors to every caller.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
class HyperVUiImages {

  /**
   * One instance per entry kind, built eagerly; the accessors return the same objects on every
   * call, so any state added to these classes would be shared by all callers.
   */
  private final EntryImages mode = new ModeImages();
  private final EntryImages server = new ServerImages();
  private final EntryImages host = new HostImages();
  private final EntryImages vm = new VirtualMachineImages();

  EntryImages mode() {
    return mode;
  }

  EntryImages server() {
    return server;
  }

  EntryImages host() {
    return host;
  }

  EntryImages vm() {
    return vm;
  }

  /**
   * Icons for the mode entry; unlike the other kinds, its USER and DEFAULT sets reuse the plain
   * and child-included mode icons instead of dedicated user or default icons.
   */
  private static class ModeImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    ModeImages() {
      ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
      // NoneSourceImages receives this while the constructor is still running, before sourceMap is
      // assigned, so it must not call source() during its own construction or it would read a null
      // map.
      builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
      builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
      builder.put(TreeUiRule.Source.USER, new UserSourceImages());
      builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
      builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
      // ImmutableMap.Builder fails at build() if the same Source is put twice; a Source that was
      // never put makes source() return null instead of throwing.
      sourceMap = builder.build();
    }

    @Override
    public UiImage none() {
      return UiImage.HYPERV_MODE;
    }

    @Override
    public UiImage childIncluded() {
      return UiImage.HYPERV_MODE_CHILD_INCLUDED;
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    /**
     * Only the three overridden states get mode icons; any other state falls back to whatever
     * BrokenSourceImages returns.
     */
    private static class UserSourceImages extends BrokenSourceImages {
      @Override
      public UiImage included() {
        return UiImage.HYPERV_MODE_CHILD_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.HYPERV_MODE_CHILD_INCLUDED;
      }

      /**
       * A user exclusion shows the plain mode icon, the same one none() returns.
       */
      @Override
      public UiImage excluded() {
        return UiImage.HYPERV_MODE;
      }
    }

    /**
     * Has no excluded() override, so a default-sourced exclusion shows what BrokenSourceImages
     * returns.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {
      @Override
      public UiImage included() {
        return UiImage.HYPERV_MODE_CHILD_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.HYPERV_MODE_CHILD_INCLUDED;
      }
    }
  }

  /**
   * Icons for a server entry; its USER and DEFAULT sets use dedicated server icons for each state
   * they override.
   */
  private static class ServerImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    ServerImages() {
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
      return UiImage.HYPERV_SERVER;
    }

    @Override
    public UiImage childIncluded() {
      return UiImage.HYPERV_SERVER_CHILD_INCLUDED;
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_SERVER_USER_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.HYPERV_SERVER_USER_INCLUDED_CHILD_EXCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.HYPERV_SERVER_USER_EXCLUDED;
      }
    }

    /**
     * As with the mode entry, excluded() is not overridden and comes from BrokenSourceImages.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_SERVER_DEFAULT_INCLUDED;
      }

      @Override
      public UiImage includedChildExcluded() {
        return UiImage.HYPERV_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
      }
    }
  }

  /**
   * Icons for the host entry: childIncluded() throws, so callers must never ask a host for it, and
   * its USER set overrides explicitlyIncluded rather than includedChildExcluded.
   */
  private static class HostImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    HostImages() {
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
      return UiImage.HYPERV_HOST;
    }

    @Override
    public UiImage childIncluded() {
      throw new UnsupportedOperationException();
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_HOST_USER_INCLUDED;
      }

      @Override
      public UiImage explicitlyIncluded() {
        return UiImage.HYPERV_HOST_USER_EXPLICIT_INCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.HYPERV_HOST_USER_EXCLUDED;
      }
    }

    /**
     * Only included() is overridden, so every other default-sourced host state uses
     * BrokenSourceImages.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_HOST_DEFAULT_INCLUDED;
      }
    }
  }

  /**
   * Icons for a virtual machine, laid out like the host: no child-included icon, and a USER set
   * with included, explicitly included and excluded icons.
   */
  private static class VirtualMachineImages extends EntryImages {

    private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

    VirtualMachineImages() {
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
      return UiImage.HYPERV_VIRTUAL_MACHINE;
    }

    @Override
    public UiImage childIncluded() {
      throw new UnsupportedOperationException();
    }

    @Override
    public SourceImages source(TreeUiRule.Source source) {
      return sourceMap.get(source);
    }

    private static class UserSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_VIRTUAL_MACHINE_USER_INCLUDED;
      }

      @Override
      public UiImage explicitlyIncluded() {
        return UiImage.HYPERV_VIRTUAL_MACHINE_USER_EXPLICIT_INCLUDED;
      }

      @Override
      public UiImage excluded() {
        return UiImage.HYPERV_VIRTUAL_MACHINE_USER_EXCLUDED;
      }
    }

    /**
     * Only included() has a machine-specific default icon.
     */
    private static class DefaultSourceImages extends BrokenSourceImages {

      @Override
      public UiImage included() {
        return UiImage.HYPERV_VIRTUAL_MACHINE_DEFAULT_INCLUDED;
      }
    }
  }
}
