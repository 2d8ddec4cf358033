/*
 * Immutable-style value for one Exchange server, holding its path, its mailbox databases and an
 * optional error; every change returns a new ExchangeServer built through the checking
 * constructor. The constructor and mailboxDatabases(...) require each database path to lie under
 * the server path. forget, filter and transform derive narrower or rewritten copies. The two merge
 * methods reconcile this earlier state with a freshly scanned server against a SelectionModel,
 * marking missing servers and databases OFFLINE. Equality and hashing cover path, database list
 * and error together.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ExchangeServer {
    public enum Error
    {
        OFFLINE
    }

    private final ExchangeServerPath path;
    private final List<ExchangeMailboxDatabase> mailboxDatabases;
    private final Optional<ExchangeServer.Error> error;

    /**
     * Throws IllegalStateException through Guava checkState if any database path is not under this
     * server path; the list and the optional are stored as passed.
     */
    public ExchangeServer( @Nonnull ExchangeServerPath path, @Nonnull List<ExchangeMailboxDatabase> mailboxDatabases, @Nonnull Optional<Error> error ) {
        for (final ExchangeMailboxDatabase database : mailboxDatabases) {
            Preconditions.checkState(path.isAncestorOf(database.getPath()), "invalid mailbox database");
        }

        this.path = path;
        this.mailboxDatabases = mailboxDatabases;
        this.error = error;
    }

    public String getName() {
        return path.getName();
    }

    public ExchangeServerPath getPath() {
        return path;
    }

    public int getMailboxDatabaseCount() {
        return mailboxDatabases.size();
    }

    public Iterable<ExchangeMailboxDatabase> getMailboxDatabases() {
        return mailboxDatabases;
    }

    /**
     * Applies the same ancestry check as the constructor, then returns a new server with this path
     * and error; every method below that rebuilds the database list goes through here.
     */
    public ExchangeServer mailboxDatabases( @Nonnull List<ExchangeMailboxDatabase> mailboxDatabases ) {
        for (final ExchangeMailboxDatabase database : mailboxDatabases) {
            Preconditions.checkState(path.isAncestorOf(database.getPath()), "invalid mailbox database");
        }

        return new ExchangeServer(path, mailboxDatabases, error);
    }

    /**
     * Scans the whole list by path equality. No match gives empty, and two or more matches fail
     * the checkState below instead of picking one.
     */
    public Optional<ExchangeMailboxDatabase> findByPath( ExchangeMailboxDatabasePath databasePath ) {
        final List<ExchangeMailboxDatabase> list = mailboxDatabases.stream().filter(database -> database.getPath().equals(databasePath)).toList();
        if (list.isEmpty()) {
            return Optional.empty();
        }
        Preconditions.checkState(list.size() == 1, "duplicate exchange mailbox database entries");
        return Optional.of(list.get(0));
    }

    public Optional<Error> getError() {
        return error;
    }

    public ExchangeServer error( Optional<Error> error ) {
        return new ExchangeServer(path, mailboxDatabases, error);
    }

    public Optional<ExchangeServer> forget( SelectionModel selectionModel, ExchangeMailboxDatabasePath databasePath ) {
        final List<ExchangeMailboxDatabase> databases = mailboxDatabases.stream()
                .filter(db -> !db.getPath().equals(databasePath))
                .toList();
        final ExchangeServer server = mailboxDatabases(databases);
        // The server itself is dropped only when its last database is gone and the user did not
        // select the server node directly. For example, forgetting the only database of a directly
        // included server still returns the server, with an empty list.
        return (databases.isEmpty() && !selectionModel.isDirectlyIncluded(path.toSelectionNode())) ? Optional.empty() : Optional.of(server);
    }

    @Override
    public boolean equals( Object o ) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExchangeServer that = (ExchangeServer) o;

        if (!path.equals(that.path)) {
            return false;
        }
        if (!mailboxDatabases.equals(that.mailboxDatabases)) {
            return false;
        }
        return error.equals(that.error);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + mailboxDatabases.hashCode();
        result = 31 * result + error.hashCode();
        return result;
    }

    private boolean hasSelection( final SelectionModel selectionModel ) {
        return selectionModel.getSelectionState(path.toSelectionNode()).isPresent();
    }

    Optional<ExchangeServer> filter( final Predicate<ExchangeMailboxDatabase> predicate ) {
        ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();
        mailboxDatabases.stream().filter(predicate).forEach(builder::add);
        final ImmutableList<ExchangeMailboxDatabase> databases = builder.build();
        // An empty result means no database passed the predicate, so callers lose the whole server
        // rather than getting one with no databases.
        return (databases.isEmpty() ? Optional.empty() : Optional.of(mailboxDatabases(databases)));
    }

    ExchangeServer transform( ExchangeEntityTransform transform ) {
        ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();
        mailboxDatabases.stream().map(transform::apply).filter(Optional::isPresent).map(Optional::get).forEach(builder::add);
        // Databases whose transform yields empty are dropped, and the rebuilt server is then
        // passed through the transform's server overload too.
        return transform.apply(mailboxDatabases(builder.build()));
    }

    /**
     * Three cases. With a fresh scan, merge it. With no scan but a direct selection, keep the
     * server and all its databases, marked OFFLINE. With no scan but some selection state on the
     * server, merge against nothing so each kept database is decided by its own merge. Otherwise
     * the server is forgotten.
     */
    public Optional<ExchangeServer> merge( SelectionModel selectionModel, Optional<ExchangeServer> server ) {
        if (server.isPresent()) {
            return Optional.of(merge(selectionModel, server, selectionModel.isDirectlyIncluded(path.toSelectionNode())));
        }
        if (selectionModel.isDirectlyIncluded(path.toSelectionNode())) {
            return Optional.of(error(Optional.of(Error.OFFLINE))
                    .mailboxDatabases(ImmutableList.copyOf(mailboxDatabases.stream()
                            .map(db -> db.error(Optional.of(ExchangeMailboxDatabase.Error.OFFLINE)))
                            .toList())));
        }
        if (hasSelection(selectionModel)) {
            return Optional.of(merge(selectionModel, Optional.empty(), false));
        }
        return Optional.empty();
    }

    /**
     * Both maps use Collectors.toMap, which throws IllegalStateException if two databases share a
     * path, and the merged list need not keep the input order.
     */
    ExchangeServer merge( SelectionModel selectionModel, Optional<ExchangeServer> server, boolean serverDirectlyIncluded ) {
        ImmutableList.Builder<ExchangeMailboxDatabase> builder = ImmutableList.builder();

        Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> oldDatabasePathMap =
                mailboxDatabases.stream().collect(Collectors.toMap(ExchangeMailboxDatabase::getPath, Function.identity()));
        Map<ExchangeMailboxDatabasePath, ExchangeMailboxDatabase> newDatabasePathMap =
                server.map(s -> s.mailboxDatabases).map(Collection::stream)
                        .map(dbStream -> dbStream.collect(Collectors.toMap(ExchangeMailboxDatabase::getPath, Function.identity())))
                        .orElse(Collections.emptyMap());

        for (final var entry : oldDatabasePathMap.entrySet()) {
            final ExchangeMailboxDatabasePath databasePath = entry.getKey();
            final ExchangeMailboxDatabase oldDatabase = entry.getValue();
            final Optional<ExchangeMailboxDatabase> newDatabase = Optional.ofNullable(newDatabasePathMap.get(databasePath));
            // Worked case: old databases A and B, new B and C, server directly included. A is
            // missing from the scan and kept as OFFLINE, B goes through its own merge, and C is
            // appended by the loop below.
            if (serverDirectlyIncluded && !newDatabase.isPresent()) {
                builder.add(oldDatabase.error(Optional.of(ExchangeMailboxDatabase.Error.OFFLINE)));
            } else {
                oldDatabase.merge(selectionModel, newDatabase).ifPresent(builder::add);
            }
        }
        // Databases present only in the new scan are added unchanged, with no selection check.
        for (final ExchangeMailboxDatabasePath databasePath : Sets.difference(newDatabasePathMap.keySet(), oldDatabasePathMap.keySet())) {
            builder.add(newDatabasePathMap.get(databasePath));
        }

        // With a scan, the result takes the new server's path and clears its error; without one,
        // this server is kept and marked OFFLINE.
        if (server.isPresent()) {
            return server.get().mailboxDatabases(builder.build()).error(Optional.empty());
        } else {
            return mailboxDatabases(builder.build()).error(Optional.of(Error.OFFLINE));
        }
    }
}
