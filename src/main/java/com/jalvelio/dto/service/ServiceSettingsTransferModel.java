package com.jalvelio.dto.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Settings of the background service: the account the service logs on as (with its password) and
 * the service's heap size in megabytes. A null account or password means "leave as it is" and is
 * left out of the JSON; the password is never printed by toString.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceSettingsTransferModel {

    private final String username;
    private final String password;
    private final int memory;

    @JsonCreator
    public ServiceSettingsTransferModel(
            @JsonProperty("username") String username,
            @JsonProperty("password") String password,
            @JsonProperty(value = "memory", required = true) int memory
    ) {
        // Neither username nor password is checked. A null in either is stored and then left out
        // of the JSON.
        this.username = username;
        this.password = password;
        // No range is checked, so zero or a negative value is stored as given. A missing "memory"
        // property is rejected by Jackson.
        this.memory = memory;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        // This returns the password unmasked. Only toString hides it.
        return password;
    }

    /**
     * The service heap size in megabytes.
     */
    public int getMemory() {
        return memory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceSettingsTransferModel that = (ServiceSettingsTransferModel) o;
        // Equality includes the password, and two null passwords count as equal.
        return memory == that.memory && Objects.equals(username, that.username) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password, memory);
    }

    @Override
    public String toString() {
        return "ServiceSettingsTransferModel{username=" + username + ", password=" + (password == null ? "null" : "****")
                + ", memory=" + memory + '}';
    }
}
