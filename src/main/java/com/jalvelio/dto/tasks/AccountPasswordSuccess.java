/*
 * Holds a Jackson-mapped flag telling whether a checked password was valid, and passes itself to a
 * result visitor.
 */
package com.jalvelio.dto.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AccountPasswordSuccess extends TaskSuccessResult {
    private final boolean passwordValid;

    @JsonCreator
    public AccountPasswordSuccess(@JsonProperty("passwordValid") boolean passwordValid) {
        this.passwordValid = passwordValid;
    }

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        // The static type of this picks the visit overload for AccountPasswordSuccess.
        visitor.visit(this);
    }

    public boolean isPasswordValid() {
        return passwordValid;
    }
}
