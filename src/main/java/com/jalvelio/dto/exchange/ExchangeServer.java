/*
 * JSON-mapped server entry holding a name, an optional offline error and the mailbox databases it
 * reports. Jackson calls the annotated constructor, which turns a missing database list into an
 * empty one; equality and hash cover all three fields.
 */
package com.jalvelio.dto.exchange;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExchangeServer {

    private String name;
    private Optional<Error> error;

    private List<ExchangeMailboxDatabase> mailboxDatabases;

    public enum Error {
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        /**
         * Written as its key, so OFFLINE appears as "offline"; it is the only code this enum
         * defines.
         */
        @JsonValue
        public String value() {
            return key;
        }
    }

    @JsonCreator
    public ExchangeServer(
            @JsonProperty(value = "name", required = true) String name,
            @JsonProperty("mailboxDatabases") List<ExchangeMailboxDatabase> mailboxDatabases,
            @JsonProperty("error") Optional<Error> error) {
        this.name = name;
        // A null list becomes an immutable empty list, so the getter and equals never see null. A
        // non-null list is kept by reference, so later changes the caller makes to it show
        // through.
        this.mailboxDatabases = (mailboxDatabases == null ? Collections.emptyList() : mailboxDatabases);
        this.error = error;
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    public List<ExchangeMailboxDatabase> getMailboxDatabases() {
        return mailboxDatabases;
    }

    /**
     * name and error must be non-null, because both are dereferenced here. List equality depends
     * on element order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeServer that = (ExchangeServer) o;

        if (!name.equals(that.name)) return false;
        if (!error.equals(that.error)) return false;
        return mailboxDatabases.equals(that.mailboxDatabases);
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + error.hashCode();
        result = 31 * result + mailboxDatabases.hashCode();
        return result;
    }
}
