/*
 * Double dispatch for platform responses: each message's accept calls the visit overload for its
 * own type, so one visitor handles every response kind without casts.
 */
package com.jalvelio.cloud.backuppayload.oio.response;

/**
 * Receives each kind of {@link PayloadResponseMessage}.
 */
public interface PayloadResponseMessageVisitor
{
    void visit(PositionMessage msg);

    void visit(ImportedMessage msg);

    void visit(ErrorMessage msg);

    void visit(StopMessage msg);

    void visit(CancelMessage msg);

    void visit(LimitExceededMessage msg);

    void visit(ProgressMessage msg);
}
