/*
 * Holds a single on/off error flag; the Spring component Impl sets it in activate and clears it in
 * deactivate.
 */
package com.jalvelio.ui.tasks;

import org.springframework.stereotype.Component;

public interface ErrorController {
    boolean isActive();

    void deactivate();

    void activate(Exception exception);

    @Component
    class Impl implements ErrorController {
        private boolean active;

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public void activate(Exception exception) {
           // The exception argument is not stored; only the flag changes.
           active = true;
        }

        @Override
        public void deactivate() {
            active = false;
        }
    }
}
