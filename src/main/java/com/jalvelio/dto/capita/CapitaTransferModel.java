package com.jalvelio.dto.capita;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The settings of one Capita module as sent to the UI: whether Capita is licenced, the discovered
 * (base) part and the user's part. Either part is null when the module has none; nulls are left
 * out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CapitaTransferModel {

    /**
     * Always serialised, so false still appears in the output.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final boolean licenced;
    /**
     * Null when the module has no discovered part; the class-level NON_NULL then omits "base".
     */
    private final CapitaBaseModuleModel base;
    private final CapitaUserModuleModel user;

    /**
     * A JSON document without "licenced" reads as false, the default of the primitive.
     */
    @JsonCreator
    public CapitaTransferModel(@JsonProperty("licenced") boolean licenced,
                               @JsonProperty("base") CapitaBaseModuleModel base,
                               @JsonProperty("user") CapitaUserModuleModel user) {
        this.licenced = licenced;
        this.base = base;
        this.user = user;
    }

    @JsonInclude(JsonInclude.Include.ALWAYS)
    public boolean isLicenced() {
        return licenced;
    }

    /**
     * @return the discovered module settings, or null when there are none
     */
    public CapitaBaseModuleModel getBase() {
        return base;
    }

    /**
     * @return the user's module settings, or null when there are none
     */
    public CapitaUserModuleModel getUser() {
        return user;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapitaTransferModel that = (CapitaTransferModel) o;
        // A null part equals only another null part; two models both lacking "user" still compare
        // equal.
        return licenced == that.licenced &&
                Objects.equals(base, that.base) &&
                Objects.equals(user, that.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenced, base, user);
    }

    @Override
    public String toString() {
        return "CapitaTransferModel{" +
                "licenced=" + licenced +
                ", base=" + base +
                ", user=" + user +
                '}';
    }
}
