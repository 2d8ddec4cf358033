package com.jalvelio.capita.handlers;

import com.jalvelio.common.request.Response;

/**
 * Tells whether the response of a Capita task was a success. Before any response is visited the
 * task counts as not successful.
 */
public class CapitaTaskVisitor implements Response.Visitor {

    private boolean successful;

    @Override
    public void visit(Response.Success success) {
        successful = true;
    }

    @Override
    public void visit(Response.Failure failure) {
        successful = false;
    }

    /**
     * Reflects only the last visited response, so a Failure after a Success reads false.
     */
    public boolean isSuccessful() {
        return successful;
    }
}
