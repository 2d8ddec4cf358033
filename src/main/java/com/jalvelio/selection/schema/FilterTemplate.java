package com.jalvelio.selection.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;
import java.util.OptionalLong;

/**
 * Stored filter. In a selection model, refs point to a template by its ref id; the rule id is the
 * id the filter is registered under, absent for a filter not registered yet.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "name", value = NameFilterTemplate.class),
               @JsonSubTypes.Type(name = "time", value = TimeFilterTemplate.class)})
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public abstract class FilterTemplate {
    // A null ref id is left out of the JSON under NON_ABSENT, and so is an empty rule id.
    private Integer refId;
    private String name;
    private OptionalLong ruleId = OptionalLong.empty();
    private boolean recursive;

    // Each subclass calls the visit overload that matches its own type.
    public abstract void accept(FilterTemplateVisitor visitor);

    /**
     * Null for a template kept outside a selection model.
     */
    public Integer getRefId() {
        return refId;
    }

    public void setRefId(Integer refId) {
        this.refId = refId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OptionalLong getRuleId() {
        return ruleId;
    }

    public void setRuleId(OptionalLong ruleId) {
        // A null becomes empty, so the field is never null and equals and hashCode need no null
        // case.
        this.ruleId = ruleId == null ? OptionalLong.empty() : ruleId;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilterTemplate that = (FilterTemplate) o;
        // All four fields count. Two templates that differ only in ref id are unequal.
        return recursive == that.recursive && Objects.equals(refId, that.refId) && Objects.equals(name, that.name) && Objects.equals(ruleId, that.ruleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refId, name, ruleId, recursive);
    }
}
