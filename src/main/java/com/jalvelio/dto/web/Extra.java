/*
 * Holds one name and value pair sent with an account connection request, as a mutable bean. equals
 * and hashCode cover both fields and accept nulls.
 */
package com.jalvelio.dto.web;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One additional-info entry of a {@link ConnectAccountRequest}: a name and its value.
 */
public class Extra {
    @JsonProperty(required = true)
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The value is printed in full.
        return "Extra{name='" + name + "', value='" + value + "'}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern-matching instanceof rejects null and, unlike a getClass comparison, also
        // accepts subclasses.
        if (!(o instanceof Extra that)) return false;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
