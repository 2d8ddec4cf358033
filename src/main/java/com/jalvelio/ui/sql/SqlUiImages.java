/*
 * Holds one icon set per SQL tree level: mode, root, server, instance and database. Each set maps
 * a rule source to a SourceImages that picks a UiImage for a rule state. Every set maps FEATURE
 * and NONE to NoneSourceImages wrapping the set itself, SYSTEM and PROFILE to BrokenSourceImages,
 * and USER and DEFAULT to level-specific subclasses. Those subclasses override only the states
 * that level can show. Entries pass their rule result to getImage on the set for their own level.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

/**
 * A single component whose five sets are built once and never replaced.
 */
@Component
class SqlUiImages {

    private final ModeImages mode;
    private final RootImages root;
    private final ServerImages server;
    private final InstanceImages instance;
    private final DatabaseImages database;

    {
        // Instance initializer; it runs before any constructor body, so all five final fields are
        // set however the component is created.
        mode = new ModeImages();
        root = new RootImages();
        server = new ServerImages();
        instance = new InstanceImages();
        database = new DatabaseImages();
    }

    /**
     * Each accessor returns its set as the EntryImages base type, hiding the level-specific
     * subclasses from callers.
     */
    EntryImages mode() {
        return mode;
    }

    EntryImages root() {
        return root;
    }

    EntryImages server() {
        return server;
    }

    EntryImages instance() {
        return instance;
    }

    EntryImages database() {
        return database;
    }

    /**
     * Database set for leaf entries, which is why it has no child-included image.
     */
    private static class DatabaseImages extends EntryImages {

        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        /**
         * ImmutableMap.builder rejects a duplicate key when build() is called, so each source
         * appears once. Any source left out of the map makes source() return null.
         */
        DatabaseImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            // NoneSourceImages receives this set while its constructor is still running, before
            // sourceMap has been assigned.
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
            return UiImage.SQL_DATABASE;
        }

        @Override
        public UiImage childIncluded() {
            // Databases have no children, so asking for a child-included image throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        /**
         * ImmutableMap.get returns null for a source that has no entry.
         */
        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Overrides included, explicitlyIncluded and excluded. Every other state keeps the
         * BrokenSourceImages image.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_DATABASE_USER_INCLUDED;
            }

            @Override
            public UiImage explicitlyIncluded() {
                return UiImage.SQL_DATABASE_USER_EXPLICIT_INCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.SQL_DATABASE_USER_EXCLUDED;
            }
        }

        /**
         * Only the included state has its own image for default-sourced database rules.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_DATABASE_DEFAULT_INCLUDED;
            }
        }
    }

    /**
     * Root set: a plain image, a child-included image, and user and default variants for included,
     * included-with-child-excluded and excluded states.
     */
    private static class RootImages extends EntryImages {

        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        RootImages() {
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
            return UiImage.SQL;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.SQL_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Unlike the database variant, this overrides includedChildExcluded rather than
         * explicitlyIncluded.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.SQL_USER_EXCLUDED;
            }
        }

        /**
         * Default-sourced rules get no excluded image of their own; that state falls back to
         * BrokenSourceImages.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_DEFAULT_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }
    }

    /**
     * Same shape as RootImages, using the server images.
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
            return UiImage.SQL_SERVER;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.SQL_SERVER_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_SERVER_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_SERVER_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.SQL_SERVER_USER_EXCLUDED;
            }
        }

        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_SERVER_DEFAULT_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }
    }

    /**
     * Same shape as RootImages, using the instance images.
     */
    private static class InstanceImages extends EntryImages {

        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        InstanceImages() {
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
            return UiImage.SQL_INSTANCE;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.SQL_INSTANCE_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_INSTANCE_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_INSTANCE_USER_INCLUDED_CHILD_EXCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.SQL_INSTANCE_USER_EXCLUDED;
            }
        }

        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_INSTANCE_DEFAULT_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_INSTANCE_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }
        }
    }

    /**
     * Mode set: its user and default variants reuse the plain and child-included mode images
     * instead of images of their own.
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
            return UiImage.SQL_MODE;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.SQL_MODE_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        private static class UserSourceImages extends BrokenSourceImages {

            /**
             * Included and included-with-child-excluded both show the child-included mode image,
             * and excluded shows the plain one. The mode icon therefore only tells whether a rule
             * includes something, e.g. a USER rule with an excluded child still draws
             * SQL_MODE_CHILD_INCLUDED.
             */
            @Override
            public UiImage included() {
                return UiImage.SQL_MODE_CHILD_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_MODE_CHILD_INCLUDED;
            }

            @Override
            public UiImage excluded() {
                return UiImage.SQL_MODE;
            }
        }

        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.SQL_MODE_CHILD_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.SQL_MODE_CHILD_INCLUDED;
            }
        }
    }
}
