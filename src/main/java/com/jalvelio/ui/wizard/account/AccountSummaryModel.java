/*
 * Collects the account details shown after connecting: named sections of name/value lines, plus a
 * formatted limit, a registered flag and a completed flag. addSection starts a new section and
 * makes it the current one, and addNameValuePair then adds lines to that section. Calling
 * addNameValuePair before any addSection throws, because there is no current list yet. Each getter
 * returns a fresh immutable copy, so callers cannot change the stored lists.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.Pair;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class AccountSummaryModel {
    private final List<Section> sections = new ArrayList<>();
    private List<Pair<String, String>> currentSectionLines;
    private String limit;
    private boolean registered;
    private boolean completed = false;

    List<Section> getSections() {
        return ImmutableList.copyOf(sections);
    }

    void addSection(String name) {
        // Each section keeps a reference to this list, so pairs added later still show up in that
        // section's lines.
        this.currentSectionLines = new ArrayList<>();
        addSection(name, this.currentSectionLines);
    }

    void addNameValuePair(Pair<String, String> pair) {
        this.currentSectionLines.add(pair);
    }

    private void addSection(String name, List<Pair<String, String>> lines) {
        sections.add(new Section() {
            @Override
            public String getTitle() {
                return name;
            }

            @Override
            public List<Pair<String, String>> getLines() {
                // The copy is made on every call, so the result includes every pair added up to
                // that point.
                return ImmutableList.copyOf(lines);
            }
        });
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public boolean isRegistered() {
        return registered;
    }

    void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean value) {
        this.completed = value;
    }

    public interface Section {
        String getTitle();
        List<Pair<String, String>> getLines();
    }
}
