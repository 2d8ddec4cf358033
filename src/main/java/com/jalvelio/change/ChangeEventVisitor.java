/*
 * Declares one visit overload per change event kind, so each event's accept picks the matching
 * handler at compile time, and all builds a composite visitor that forwards every event to several
 * visitors.
 */
package com.jalvelio.change;

import java.util.function.BiConsumer;

public interface ChangeEventVisitor {

    void visit( AddedChangeEvent event );

    void visit( DeletedChangeEvent event );

    void visit( NoChangeEvent event );

    void visit( ItemMetaChangeEvent event );

    void visit( LinkMetaChangeEvent event );

    void visit( ItemDataChangeEvent event );

    void visit( ItemMissingChangeEvent event );

    void visit( RemovedChangeEvent event );

    void visit( ErrorChangeEvent event );

    /**
     * Returns a visitor that calls the given visitors in argument order for each event; with no
     * arguments it does nothing, and an exception from one visitor ends the loop, so later
     * visitors are not called.
     */
    static ChangeEventVisitor all(ChangeEventVisitor ...visitors) {
        return new ChangeEventVisitor() {

            // Shared forwarding loop: each overload below passes its event plus a method
            // reference, and because T is the concrete event type, ChangeEventVisitor::visit
            // resolves to the matching overload, e.g. an AddedChangeEvent reaches
            // visit(AddedChangeEvent) on each delegate.
            private <T> void visit( T event, BiConsumer<ChangeEventVisitor, T> method) {
                for( final ChangeEventVisitor visitor: visitors ) {
                    method.accept( visitor, event );
                }
            }

            @Override
            public void visit( final AddedChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final DeletedChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final NoChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final ItemMetaChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final LinkMetaChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final ItemDataChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final ItemMissingChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final RemovedChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }

            @Override
            public void visit( final ErrorChangeEvent event ) {
                visit( event, ChangeEventVisitor::visit );
            }
        };
    }
}
