package com.jalvelio.capita.ini;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Ini model.
 * <p>
 * Properties that are declared before any section are stored in the default/global
 * section.
 * <p>
 * Any whitespace around keys, values, and sections is automatically trimmed.
 * <p>
 * Comments can be specified using: # or ; characters
 * <p>
 * Key value pairs are separated by '='
 * <p>
 * Sections are defined in the following format
 * <p>
 * [section]
 * <p>
 * Duplicate sections will have their values merged; duplicate keys are overwritten
 */
public class Ini {

    /**
     * Maps are kept by reference, not copied, so the parser must not change them after building
     * the Ini.
     */
    private final Map<String, String> _global;
    private final Map<String, Map<String, String>> _sections;

    /**
     * The mode for flattening sections; STRICT rejects duplicate keys.
     */
    public enum FlattenMode {
        STRICT, LENIENT
    }

    protected Ini(Map<String, String> global, Map<String, Map<String, String>> sections) {
        _global = global;
        _sections = sections;
    }

    /**
     * Return the default (global) section.
     *
     * @return Unmodifiable properties in the default section.
     */
    public Map<String, String> getGlobal() {
        return Collections.unmodifiableMap(_global);
    }

    /**
     * Get the section by name.
     *
     * @param section Section name.
     * @return Unmodifiable section, or the empty section if not defined.
     */
    public Map<String, String> getSection(String section) {
        final Map<String, String> s = _sections.get(section);
        if (s != null) {
            return Collections.unmodifiableMap(s);
        }
        return Collections.emptyMap();
    }

    /**
     * Return all the sections.
     *
     * @return All defined sections minus the default/global section.
     */
    public Set<String> getSections() {
        return Collections.unmodifiableSet(_sections.keySet());
    }

    /**
     * Flatten global + all sections into a single structure.
     *
     * @param mode The mode of flattening.
     * @return The flattened model.
     */
    public Map<String, String> flatten(FlattenMode mode) {
        // Starts from the global entries; keys from sections then override them in LENIENT mode.
        // Section iteration follows HashMap order, so which duplicate wins between sections is
        // unspecified.
        final var result = new HashMap<>(_global);
        for (var section : _sections.entrySet()) {
            for (var entry : section.getValue().entrySet()) {
                // STRICT also rejects a section key that repeats a global key, not only clashes
                // between sections.
                if (mode == FlattenMode.STRICT && result.containsKey(entry.getKey())) {
                    throw new IllegalStateException("Duplicate key '" + entry.getKey() + "'");
                }
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (var e : _global.entrySet()) {
            printEntry(sb, e.getKey(), e.getValue());
        }
        if (!_global.isEmpty()) {
            sb.append(System.lineSeparator());
        }
        for (var s : _sections.entrySet()) {
            printSection(sb, s.getKey());
            for (var e : s.getValue().entrySet()) {
                printEntry(sb, e.getKey(), e.getValue());
            }
            sb.append(System.lineSeparator());
        }
        // Drops the trailing separator so the output ends without a blank line; an empty model
        // prints as an empty string.
        if (!sb.isEmpty()) {
            sb.setLength(sb.length() - System.lineSeparator().length());
        }
        return sb.toString();
    }

    private static void printSection(StringBuilder sb, String section) {
        sb.append('[');
        sb.append(section);
        sb.append(']');
        sb.append(System.lineSeparator());
    }

    private static void printEntry(StringBuilder sb, String key, String value) {
        sb.append(key);
        sb.append(" = ");
        sb.append(value);
        sb.append(System.lineSeparator());
    }
}
