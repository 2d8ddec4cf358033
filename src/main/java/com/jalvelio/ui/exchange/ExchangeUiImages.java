/*
 * Supplies the icons for the three Exchange tree levels: mode, server and mailbox database. Each
 * level is an EntryImages that maps a TreeUiRule.Source to a SourceImages. SYSTEM and PROFILE use
 * BrokenSourceImages, FEATURE and NONE use NoneSourceImages built on the level itself, and USER
 * and DEFAULT subclass BrokenSourceImages. Those subclasses override only the states that have
 * their own icon, so any state they leave alone falls back to the BrokenSourceImages result.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.BrokenSourceImages;
import com.jalvelio.ui.model.EntryImages;
import com.jalvelio.ui.model.NoneSourceImages;
import com.jalvelio.ui.model.SourceImages;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.collect.ImmutableMap;

import org.springframework.stereotype.Component;

@Component
class ExchangeUiImages {

    /**
     * Built once per ExchangeUiImages and shared by every entry that asks for them.
     */
    private final EntryImages mode = new ModeImages();
    private final EntryImages server = new ServerImages();
    private final EntryImages database = new MailboxDatabaseImages();

    EntryImages mode() {
        return mode;
    }

    EntryImages server() {
        return server;
    }

    EntryImages mailboxDatabase() {
        return database;
    }

    private static class MailboxDatabaseImages extends EntryImages {

        private final ImmutableMap<TreeUiRule.Source, SourceImages> sourceMap;

        MailboxDatabaseImages() {
            ImmutableMap.Builder<TreeUiRule.Source, SourceImages> builder = ImmutableMap.builder();
            // NoneSourceImages receives this EntryImages, so FEATURE and NONE are drawn from this
            // level's own images.
            builder.put(TreeUiRule.Source.FEATURE, new NoneSourceImages(this));
            builder.put(TreeUiRule.Source.SYSTEM, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.PROFILE, new BrokenSourceImages());
            builder.put(TreeUiRule.Source.USER, new UserSourceImages());
            builder.put(TreeUiRule.Source.DEFAULT, new DefaultSourceImages());
            builder.put(TreeUiRule.Source.NONE, new NoneSourceImages(this));
            // source() returns null for any Source value not put into this map.
            sourceMap = builder.build();
        }

        @Override
        public UiImage none() {
            return UiImage.EXCHANGE_MAILBOX_DATABASE;
        }

        @Override
        public UiImage childIncluded() {
            // Mailbox databases are leaves, so this icon has no meaning and any call throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Overrides only included; every other state keeps the BrokenSourceImages image.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_DEFAULT_INCLUDED;
            }

        }

        /**
         * The only level here with a separate icon for an explicit include.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage excluded() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_USER_EXCLUDED;
            }

            @Override
            public UiImage explicitlyIncluded() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_USER_EXPLICIT_INCLUDED;
            }

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MAILBOX_DATABASE_USER_INCLUDED;
            }

        }

    }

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
            return UiImage.EXCHANGE_SERVER;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.EXCHANGE_SERVER_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * Adds a distinct icon for an included server that has an excluded child.
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_SERVER_DEFAULT_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_SERVER_DEFAULT_INCLUDED_CHILD_EXCLUDED;
            }

        }

        /**
         * Covers excluded, included and includedChildExcluded; other states fall back to
         * BrokenSourceImages.
         */
        private static class UserSourceImages extends BrokenSourceImages {

            @Override
            public UiImage excluded() {
                return UiImage.EXCHANGE_SERVER_USER_EXCLUDED;
            }

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_SERVER_USER_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_SERVER_USER_INCLUDED_CHILD_EXCLUDED;
            }

        }

    }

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
            return UiImage.EXCHANGE_MODE;
        }

        @Override
        public UiImage childIncluded() {
            return UiImage.EXCHANGE_MODE_CHILD_INCLUDED;
        }

        @Override
        public SourceImages source(TreeUiRule.Source source) {
            return sourceMap.get(source);
        }

        /**
         * The mode level uses just two icons: both included states show
         * EXCHANGE_MODE_CHILD_INCLUDED, the same image as childIncluded().
         */
        private static class DefaultSourceImages extends BrokenSourceImages {

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MODE_CHILD_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_MODE_CHILD_INCLUDED;
            }

        }

        private static class UserSourceImages extends BrokenSourceImages {

            /**
             * A user exclusion shows the plain mode icon, the same image none() returns.
             */
            @Override
            public UiImage excluded() {
                return UiImage.EXCHANGE_MODE;
            }

            @Override
            public UiImage included() {
                return UiImage.EXCHANGE_MODE_CHILD_INCLUDED;
            }

            @Override
            public UiImage includedChildExcluded() {
                return UiImage.EXCHANGE_MODE_CHILD_INCLUDED;
            }

        }

    }

}
