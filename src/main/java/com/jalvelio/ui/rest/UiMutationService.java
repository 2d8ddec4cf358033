/*
 * Sends mutation commands to one REST URL that is fixed when Factory.create builds an Impl. Impl
 * posts a MutationCommand through the factory's RestService and returns the MutationCommandResult
 * body, and each call first runs uiPreconditions.checkBackgroundThread. forgetNode and forgetItem
 * send the forget action with a single node or item entry and throw IllegalStateException when the
 * result reports errors. The public list form of mutate returns the result without checking it.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.dto.model.MutationCommand;
import com.jalvelio.dto.model.MutationCommandResult;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

public interface UiMutationService {
    void forgetNode(String[] itemPath);
    void forgetItem(String[] itemPath);
    MutationCommandResult mutate(String action, List<MutationCommand.Entry> entries);

    @Component
    class Factory {
        private final UiPreconditions uiPreconditions;
        private final RestService restService;

        @Autowired
        Factory(UiPreconditions uiPreconditions,
                RestService restService) {
            this.uiPreconditions = uiPreconditions;
            this.restService = restService;
        }

        public UiMutationService create(String url) {
            return new Impl(url);
        }

        private class Impl implements UiMutationService {
            private final String mutationUrl;

            Impl(String mutationUrl) {
                this.mutationUrl = mutationUrl;
            }

            @Override
            public void forgetNode(String[] itemPath) {
                mutateNode("forget", itemPath);
            }

            @Override
            public void forgetItem(String[] itemPath) {
                mutateItem("forget", itemPath);
            }

            /**
             * Node actions share this helper: it sends one "node" entry and turns any reported
             * error into an IllegalStateException.
             */
            private void mutateNode(String action, String[] itemPath) {
                MutationCommandResult result = mutate(action, "node", itemPath);
                if (!result.getErrors().isEmpty()) {
                    throw new IllegalStateException("could not mutate node");
                }
            }

            private void mutateItem(String action, String[] itemPath) {
                MutationCommandResult result = mutate(action, "item", itemPath);
                if (!result.getErrors().isEmpty()) {
                    throw new IllegalStateException("could not mutate item");
                }
            }

            /**
             * Builds a one-entry command from the type and path. The public mutate overload does
             * the same with a list supplied by the caller.
             */
            private MutationCommandResult mutate(String action, String type, String[] itemPath) {
                uiPreconditions.checkBackgroundThread();

                MutationCommand command = new MutationCommand(action, Collections.singletonList(new MutationCommand.Entry(type, itemPath)));
                ResponseEntity<MutationCommandResult> responseEntity = restService.postForEntity(mutationUrl, command, MutationCommandResult.class);
                return responseEntity.getBody();
            }

            @Override
            public MutationCommandResult mutate(String action, List<MutationCommand.Entry> entries) {
                uiPreconditions.checkBackgroundThread();

                MutationCommand command = new MutationCommand(action, entries);
                ResponseEntity<MutationCommandResult> responseEntity = restService.postForEntity(mutationUrl, command, MutationCommandResult.class);
                return responseEntity.getBody();
            }
        }
    }
}
