/*
 * Concrete account creation result that reuses the ConnectAccountSuccess fields and equality;
 * accept dispatches to the visitor.
 */
package com.jalvelio.dto.tasks;

public class CreateAccountSuccess extends ConnectAccountSuccess {

    @Override
    public void accept(TaskSuccessResultVisitor visitor) {
        visitor.visit(this);
    }

}
