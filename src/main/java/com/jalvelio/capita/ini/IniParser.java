package com.jalvelio.capita.ini;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A standard ini file parser
 */
public class IniParser {

    public enum Mode {
        STRICT, LENIENT
    }

    /**
     * Parse ini from the given file. Charset will opportunistically determine via
     * byte order mark if available. Otherwise, the default charset will be used.
     *
     * @param file The ini file.
     * @param mode The parse mode.
     * @return parsed ini
     * @throws IniParseException If the ini contains invalid syntax.
     * @throws IOException       If an I/O error.
     */
    public static Ini parse(Path file, Mode mode) throws IOException {
        Objects.requireNonNull(file);
        // The stream is closed here after parsing; the reader built from it is not closed
        // separately.
        try (final InputStream input = Files.newInputStream(file)) {
            return parse(input, mode);
        }
    }

    /**
     * Parse ini from the given input stream. Charset will opportunistically determine
     * via byte order mark if available. Otherwise, the default charset will be used.
     *
     * @param input The input stream.
     * @param mode  The parse mode.
     * @return parsed ini
     * @throws IniParseException If the ini contains invalid syntax.
     * @throws IOException       If an I/O error.
     */
    public static Ini parse(InputStream input, Mode mode) throws IOException {
        Objects.requireNonNull(input);
        final BomDetector bom = new BomDetector(input);
        // The charset must be read before the stream; both trigger the same single detection, so
        // the order does not reread bytes.
        final var reader = new InputStreamReader(bom.getInputStream(), bom.getCharset());
        return parse(reader, mode);
    }

    /**
     * Parse ini from the given reader.
     *
     * @param reader The reader.
     * @param mode   The parse mode.
     * @return parsed ini
     * @throws IniParseException If the ini contains invalid syntax.
     * @throws IOException       If an I/O error.
     */
    public static Ini parse(Reader reader, Mode mode) throws IOException {
        Objects.requireNonNull(reader);
        final BufferedReader br = reader instanceof BufferedReader
                ? (BufferedReader) reader
                : new BufferedReader(reader);

        return parseInternal(br, mode);
    }

    /**
     * Parse ini from the given source.
     *
     * @param ini  The string contents of a file.
     * @param mode The parse mode.
     * @return parsed ini
     * @throws IniParseException If the ini contains invalid syntax.
     * @throws IOException       If an I/O error.
     */
    public static Ini parse(String ini, Mode mode) throws IOException {
        Objects.requireNonNull(ini);
        return parse(new StringReader(ini), mode);
    }

    private static Ini parseInternal(BufferedReader reader,
                                     Mode mode) throws IOException {
        final var sections = new HashMap<String, Map<String, String>>();
        final var global = new HashMap<String, String>();
        Map<String, String> section = global;
        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            lineNumber++;

            // strip comments first
            line = trimComment('#', line);
            line = trimComment(';', line);

            // strip the whitespace
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // if this is a section, then set the current section
            if (line.startsWith("[")) {
                boolean terminated = line.endsWith("]");
                if (mode == Mode.STRICT && !terminated) {
                    throw new IniParseException("Invalid section on line %d: '%s'", lineNumber, line);
                }
                // In LENIENT mode an unclosed "[name" still opens section "name"; "[]" opens a
                // section with an empty name.
                final String sectionName = line.substring(1, line.length() - (terminated ? 1 : 0)).trim();
                // Reopening an existing section merges into it rather than replacing it.
                section = sections.computeIfAbsent(sectionName, k -> new HashMap<>());
                continue;
            }

            // additional entry to current section
            final Entry entry = parseEntry(line, lineNumber, mode);
            // A repeated key in the same section keeps the last value.
            section.put(entry.key(), entry.value());
        }
        return new Ini(global, sections);
    }

    private static String trimComment(char c, String line) {
        int i = line.indexOf(c);
        return i < 0 ? line : line.substring(0, i);
    }

    private static Entry parseEntry(String line, int lineNumber, Mode mode) {
        int eq = line.indexOf('=');
        if (mode == Mode.STRICT && eq < 0) {
            throw new IniParseException("Invalid key value pair on line %d: '%s'", lineNumber, line);
        }

        // In LENIENT mode a line with no '=' becomes a key with an empty value; the key is already
        // trimmed by the caller.
        if (eq < 0) {
            return new Entry(line, "");
        }

        // Only the first '=' splits, so further '=' characters stay in the value.
        String key = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();

        return new Entry(key, value);
    }

    public record Entry(String key, String value) {
    }

}
