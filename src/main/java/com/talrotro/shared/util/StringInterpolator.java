package com.talrotro.shared.util;

import java.util.EnumMap;

/**
 * Interpolates strings by replacing occurrences of ${name} with the value
 * set for the enum constant whose name is the upper-cased variable name.
 * @param <T> enum whose constants name the variables.
 */
public class StringInterpolator<T extends Enum<T>> {
    private final EnumMap<T, String> vars;
    private final Class<T> enumKlass;

    public StringInterpolator(Class<T> enumKlass) {
        this.vars = new EnumMap<>(enumKlass);
        this.enumKlass = enumKlass;
    }

    public void set(T key, String value) {
        vars.put(key, value);
    }

    public String interpolate(String text) {
        String result = text;
        for (int start = result.indexOf("${"); start >= 0; ) {
            int end = result.indexOf('}', start + 2);
            if (end < 0) {
                throw new IllegalArgumentException("Missing terminating }");
            }
            String key = result.substring(start + 2, end);
            T variable;
            try {
                // Lookup is by upper-cased name, so ${host} and ${HOST} both select the constant
                // HOST.
                variable = Enum.valueOf(enumKlass, key.toUpperCase());
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("No variable named '" + key + "'");
            }
            // A constant that exists but was never set fails here rather than being replaced with
            // null text.
            String value = vars.get(variable);
            if (null == value) {
                throw new IllegalArgumentException("No value for variable '" + key + "'");
            }
            String pre = result.substring(0, start);
            String post = result.substring(end + 1);
            result = pre + value + post;

            // Continue searching after the inserted value
            int diff = key.length() + 3 - value.length();
            // Resumes the search right after the inserted value, so a value that itself contains
            // ${ is never expanded. The placeholder spans key length plus 3 characters. For
            // example, replacing "${ab}" (end 4) with "1" gives diff 4, and the search restarts at
            // index 1.
            start = result.indexOf("${", end + 1 - diff);
        }
        return result;
    }
}
