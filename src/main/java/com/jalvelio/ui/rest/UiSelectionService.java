/*
 * Sends selection commands to one REST URL that is fixed when Factory.create builds an Impl. Each
 * named operation maps to an action string (include, exclude, remove or clear) and an entry type
 * (node or item), wraps the path in a single entry and passes it to the public select. select
 * checks that it runs on a background thread, posts a SelectionCommand through RestService and
 * returns the response body. The named operations throw IllegalStateException if the result lists
 * any errors, while select itself returns the result for the caller to check. Only node operations
 * accept an ItemNameFilter, whose rule id is sent along with the command.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.dto.selection.SelectionCommand;
import com.jalvelio.dto.selection.SelectionCommandResult;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.OptionalLong;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

public interface UiSelectionService {
    void includeNode(String[] nodePath);
    void includeNode(String[] nodePath, ItemNameFilter filter);
    void excludeNode(String[] nodePath);
    void excludeNode(String[] nodePath, ItemNameFilter filter);
    void removeNode(String[] nodePath);
    void removeNode(String[] nodePath, ItemNameFilter filter);
    void clearNode(String[] nodePath);
    void includeItem(String[] nodePath);
    void excludeItem(String[] nodePath);
    void removeItem(String[] nodePath);

    SelectionCommandResult select(String action, OptionalLong nameFilterRuleId, List<SelectionCommand.Entry> entries);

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

        public UiSelectionService create(String url) {
            return new Impl(url);
        }

        /**
         * As an inner class, Impl shares the factory's UiPreconditions and RestService with every
         * other instance, and only the URL differs.
         */
        private class Impl implements UiSelectionService {
            private final String selectionUrl;

            Impl(String selectionUrl) {
                this.selectionUrl = selectionUrl;
            }

            @Override
            public void includeNode(String[] nodePath) {
                selectNode("include", nodePath);
            }

            @Override
            public void includeNode(String[] nodePath, ItemNameFilter filter) {
                selectNode("include", nodePath, filter);
            }

            @Override
            public void excludeNode(String[] nodePath) {
                selectNode("exclude", nodePath);
            }

            @Override
            public void excludeNode(String[] nodePath, ItemNameFilter filter) {
                selectNode("exclude", nodePath, filter);
            }

            @Override
            public void removeNode(String[] nodePath) {
                selectNode("remove", nodePath);
            }

            @Override
            public void removeNode(String[] nodePath, ItemNameFilter filter) {
                selectNode("remove", nodePath, filter);
            }

            @Override
            public void clearNode(String[] nodePath) {
                selectNode("clear", nodePath);
            }

            @Override
            public void includeItem(String[] itemPath) {
                selectItem("include", itemPath);
            }

            @Override
            public void excludeItem(String[] itemPath) {
                selectItem("exclude", itemPath);
            }

            @Override
            public void removeItem(String[] itemPath) {
                selectItem("remove", itemPath);
            }

            /**
             * Unfiltered node selection sends an empty rule id. For example, excludeNode(p) posts
             * the action exclude, no rule id and one entry (node, p).
             */
            private void selectNode(String action, String[] nodePath) {
                SelectionCommandResult result = select(action, OptionalLong.empty(), new SelectionCommand.Entry("node", nodePath));
                if (!result.getErrors().isEmpty()) {
                    throw new IllegalStateException("could not select node");
                }
            }

            private void selectItem(String action, String[] itemPath) {
                SelectionCommandResult result = select(action, OptionalLong.empty(), new SelectionCommand.Entry("item", itemPath));
                if (!result.getErrors().isEmpty()) {
                    throw new IllegalStateException("could not select item");
                }
            }

            /**
             * Wraps one entry in a singleton list so that every path ends in the public select.
             */
            private SelectionCommandResult select(String action, OptionalLong nameFilterRuleId, SelectionCommand.Entry entry) {
                return select(action, nameFilterRuleId, Collections.singletonList(entry));
            }

            /**
             * A filter without a rule id fails with IllegalArgumentException before the thread
             * check runs or any request is sent.
             */
            private void selectNode(String action, String[] nodePath, ItemNameFilter filter) {
                Preconditions.checkArgument(filter.getRuleId().isPresent(), "filter rule id required");

                selectNode(action, filter.getRuleId(), nodePath);
            }

            /**
             * This overload takes the rule id before the path, while the filter overload takes it
             * last, which keeps the two three-argument selectNode signatures distinct.
             */
            private void selectNode(String action, OptionalLong nameFilterRuleId, String[] nodePath) {
                SelectionCommandResult result = select(action, nameFilterRuleId, new SelectionCommand.Entry("node", nodePath));
                if (!result.getErrors().isEmpty()) {
                    throw new IllegalStateException("could not select node");
                }
            }

            @Override
            public SelectionCommandResult select(String action, OptionalLong nameFilterRuleId, List<SelectionCommand.Entry> entries) {
                uiPreconditions.checkBackgroundThread();

                SelectionCommand command = new SelectionCommand(action, nameFilterRuleId, entries);
                ResponseEntity<SelectionCommandResult> responseEntity = restService.postForEntity(selectionUrl, command, SelectionCommandResult.class);
                return responseEntity.getBody();
            }
        }
    }
}
