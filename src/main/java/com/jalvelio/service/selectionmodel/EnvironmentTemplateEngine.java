package com.jalvelio.service.selectionmodel;

import java.util.Map;

/**
 * Template to replace environment variables in strings. Allow using of '%somekey%" patterns to be replaced with
 * the environment variables of the name "somekey".
 */
public class EnvironmentTemplateEngine {

    private final boolean caseSensitive;

    /**
     * Instantiates a new environment template engine.
     */
    public EnvironmentTemplateEngine() {
        this(false);
    }

    /**
     * Instantiates a new environment template engine.
     *
     * @param caseSensitive the case sensitive - if true key variable names must match the case as found in the
     *                      environment, otherwise the key is used as found, as upper case, converted to lower case
     *                      or matched ignoring case to find the variable in the environment.
     */
    public EnvironmentTemplateEngine(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Resolve environment variables within the given string.
     *
     * @param formatStr String containing environment variables or null.
     *
     * @return Result string.
     */
    public String resolve(String formatStr) {
        // Null and empty input are returned unchanged.
        String result = formatStr;
        if (formatStr != null && formatStr.length() > 0) {
            // Attempt to replace all %<environ key>% sequences with the environment values,
            // that is, tokenize the string using % as a delimiter and use every second token
            // (every other token) as an environment variable key.
            // ie "Z:\%UserName%" -> "Z:\" + getenv("UserName")
            StringBuilder res = new StringBuilder(formatStr.length() + 20);
            // Starts true so the first toggle makes token 0 literal text; odd tokens are keys.
            // Example: "a%HOME%b" splits to ["a","HOME","b"].
            boolean inVar = true;
            Map<String, String> env = System.getenv();

            // split drops trailing empty tokens, so a trailing "%" or a lone unmatched "%" just
            // disappears.
            for (String s : formatStr.split("%")) {
                inVar = !inVar;
                String piece = s;

                if (inVar) {
                    piece = env.get(piece);

                    // Falls back through exact, upper-case, lower-case and then any
                    // case-insensitive match; the first hit wins.
                    if (piece == null && !caseSensitive) {
                        piece = env.get(s.toUpperCase());

                        if (piece == null) {
                            piece = env.get(s.toLowerCase());
                        }

                        // above lookups failed, do a linear search for a case insensitive match
                        if (piece == null) {
                            for (Map.Entry<String, String> entry : env.entrySet()) {
                                if (entry.getKey().equalsIgnoreCase(s)) {
                                    piece = entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                }

                // Unknown variables resolve to nothing rather than keeping the "%name%" text.
                res.append(piece != null && piece.length() > 0 ? piece : "");
            }

            result = res.toString();
        }

        return result;
    }
}
