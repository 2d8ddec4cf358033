/*
 * Callback for the two phases of sending an email. IGNORED does nothing for either phase.
 * wrapStatusText reports each phase to a consumer of level and text, both at INFO level.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StringResource;

import java.util.function.BiConsumer;

public interface EmailSendStatus {
    EmailSendStatus IGNORED = new EmailSendStatus() {
        @Override
        public void sending() {
        }

        @Override
        public void sent() {
        }
    };

    static EmailSendStatus wrapStatusText(StringResource strRes, BiConsumer<StatusLevel, String> status) {
        return new EmailSendStatus() {
            @Override
            public void sending() {
                // The text is looked up in the string resource each time this is called, under the
                // key "email.sending".
                status.accept(StatusLevel.INFO, strRes.getString("email.sending"));
            }

            @Override
            public void sent() {
                // The text here is null, so the consumer must accept a null string.
                status.accept(StatusLevel.INFO, null);
            }
        };
    }

    void sending();

    void sent();
}
