/*
 * Represents one server as a value bound by Jackson, holding its name, an optional server-level
 * error, an optional HyperVHostComponent and a list of HyperVVirtualMachine entries. Equality and
 * hashing go down through the host component and every virtual machine in the list.
 */
package com.jalvelio.dto.hyperv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class HyperVServer {
    private String name;
    /**
     * Fields are not final, but there is no setter, so they are only assigned in the constructor.
     */
    private Optional<Error> error;
    private Optional<HyperVHostComponent> hostComponent;
    private List<HyperVVirtualMachine> virtualMachines;

    /**
     * Server-level errors have only OFFLINE, written to JSON as "offline"; this type is separate
     * from the Error enums of the host component and the virtual machine.
     */
    public enum Error {
        OFFLINE("offline");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    /**
     * Jackson matches arguments by property name, so the parameter order, which differs from the
     * field order, does not matter; input without "name" fails deserialization.
     */
    @JsonCreator
    public HyperVServer(@JsonProperty(value = "name", required = true) String name,
                        @JsonProperty("hostComponent") Optional<HyperVHostComponent> hostComponent,
                        @JsonProperty("virtualMachines") List<HyperVVirtualMachine> virtualMachines,
                        @JsonProperty("error") Optional<HyperVServer.Error> error) {
        this.name = name;
        this.hostComponent = hostComponent;
        // A missing or null list becomes an immutable empty list, so the getter and equals need no
        // null check; a non-null list is kept by reference, not copied, so later changes to the
        // caller's list show through here.
        this.virtualMachines = virtualMachines == null ? Collections.emptyList() : virtualMachines;
        this.error = error;
    }

    public String getName() {
        return this.name;
    }

    public Optional<Error> getError() {
        return this.error;
    }

    public Optional<HyperVHostComponent> getHostComponent() {
        return this.hostComponent;
    }

    public List<HyperVVirtualMachine> getVirtualMachines() {
        return this.virtualMachines;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            HyperVServer that = (HyperVServer)o;
            if (!this.name.equals(that.name)) {
                return false;
            } else if (!this.error.equals(that.error)) {
                return false;
            } else if (!this.hostComponent.equals(that.hostComponent)) {
                return false;
            } else {
                // List equality is element by element and depends on order, so two servers that
                // hold the same machines in a different order are unequal.
                return this.virtualMachines.equals(that.virtualMachines);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        int result = this.name.hashCode();
        result = 31 * result + this.error.hashCode();
        result = 31 * result + this.hostComponent.hashCode();
        result = 31 * result + this.virtualMachines.hashCode();
        return result;
    }
}
