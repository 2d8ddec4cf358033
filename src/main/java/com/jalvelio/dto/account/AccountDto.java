/*
 * Immutable account record built by Jackson through the annotated constructor: id, group, name, a
 * registration flag, an account server, optional storage and mirror servers, and lists of slave
 * servers and licences. The constructor replaces a missing list with an empty one but keeps every
 * other argument exactly as passed. The nested Licence pairs a numeric id with a name that the
 * JSON must contain. equals and hashCode cover every field, and lists compare element by element
 * in order, so the same servers in a different order make two accounts unequal.
 */
package com.jalvelio.dto.account;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class AccountDto {

    private final String id;
    private final String group;
    private final String name;
    private final String accountServer;
    /**
     * Unlike the lists, the Optional server fields are not null-checked: a null argument stays
     * null and the getter returns it.
     */
    private final Optional<String> storageServer;
    private final Optional<String> mirrorServer;
    /**
     * Never null after construction; the list given to the constructor is kept by reference, not
     * copied.
     */
    private final List<String> slaveServers;
    private final List<Licence> licences;
    private final boolean registered;

    @JsonCreator
    public AccountDto(@JsonProperty("id") String id,
                      @JsonProperty("group") String group,
                      @JsonProperty("name") String name,
                      @JsonProperty("registered") boolean registered,
                      @JsonProperty("accountServer") String accountServer,
                      @JsonProperty("storageServer") Optional<String> storageServer,
                      @JsonProperty("mirrorServer") Optional<String> mirrorServer,
                      @JsonProperty("slaveServers") List<String> slaveServers,
                      @JsonProperty("licences") List<Licence> licences) {

        this.id = id;
        this.group = group;
        this.name = name;
        this.registered = registered;
        this.accountServer = accountServer;
        this.storageServer = storageServer;
        this.mirrorServer = mirrorServer;
        // A null list becomes the shared immutable Collections.emptyList(), so callers can iterate
        // without checks but cannot add to it.
        this.slaveServers = Optional.ofNullable(slaveServers).orElseGet(Collections::emptyList);
        this.licences = Optional.ofNullable(licences).orElseGet(Collections::emptyList);
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getAccountServer() {
        return accountServer;
    }

    public Optional<String> getStorageServer() {
        return storageServer;
    }

    public Optional<String> getMirrorServer() {
        return mirrorServer;
    }

    public List<String> getSlaveServers() {
        return slaveServers;
    }

    public List<Licence> getLicences() {
        return licences;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() comparison means an instance of a subclass never equals a plain AccountDto.
        if (o == null || getClass() != o.getClass()) return false;
        AccountDto that = (AccountDto) o;
        return registered == that.registered &&
                Objects.equals(id, that.id) &&
                Objects.equals(group, that.group) &&
                Objects.equals(name, that.name) &&
                Objects.equals(accountServer, that.accountServer) &&
                Objects.equals(storageServer, that.storageServer) &&
                Objects.equals(mirrorServer, that.mirrorServer) &&
                Objects.equals(slaveServers, that.slaveServers) &&
                Objects.equals(licences, that.licences);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                id,
                group,
                name,
                accountServer,
                storageServer,
                mirrorServer,
                slaveServers,
                licences,
                registered);
    }

    @Override
    public String toString() {
        return "AccountDto{" +
                "id='" + id + '\'' +
                ", group='" + group + '\'' +
                ", name='" + name + '\'' +
                ", accountServer='" + accountServer + '\'' +
                ", storageServer=" + storageServer +
                ", mirrorServer=" + mirrorServer +
                ", slaveServers=" + slaveServers +
                ", licences=" + licences +
                ", registered=" + registered +
                '}';
    }

    /**
     * Licence entry of an account; it needs a non-null name, because equals and hashCode
     * dereference name directly.
     */
    public static class Licence {

        private final int id;
        private final String name;

        @JsonCreator
        public Licence(@JsonProperty("id") int id,
               @JsonProperty(value = "name", required = true) String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Licence licence = (Licence) o;

            if (id != licence.id) return false;
            // The id check runs first, so name.equals runs only when the ids match.
            return name.equals(licence.name);
        }

        @Override
        public int hashCode() {
            int result = id;
            // Example: id 3 with a name whose hashCode is h gives 31 * 3 + h = 93 + h.
            result = 31 * result + name.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "Licence{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    '}';
        }
    }
}
