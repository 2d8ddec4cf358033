/*
 * Known byte order marks, each paired with its charset. The static list is built once and skips
 * any entry whose charset cannot be loaded; match returns the first entry whose mark starts the
 * given bytes. maxBomLength tells readers how many bytes to inspect.
 */
package com.jalvelio.capita.ini;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

/**
 * Detects the byte order mark.
 */
public class Bom {
    private static final List<Bom> _boms;
    private static final int _maxBomLength;

    static {
        final ArrayList<Bom> boms = new ArrayList<>();
        // Order matters because match takes the first hit: the UTF-32LE mark begins with the
        // UTF-16LE mark, so it must be tried first.
        addIfAvailable(boms, "UTF-32BE", "0000feff");
        addIfAvailable(boms, "UTF-32LE", "fffe0000");
        addIfAvailable(boms, "UTF-16BE", "feff");
        addIfAvailable(boms, "UTF-16LE", "fffe");
        addIfAvailable(boms, "UTF-8", "efbbbf");
        _boms = boms;
        // Four when every charset loads, zero if none does.
        _maxBomLength = boms.stream().mapToInt(Bom::length).max().orElse(0);
    }

    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    private static void addIfAvailable(List<Bom> boms, String charsetName, String bom) {
        try {
            final Charset charset = Charset.forName(charsetName);
            final byte[] bomBytes = HexFormat.of().parseHex(bom);
            boms.add(new Bom(charset, bomBytes));
        } catch (Exception ignored) {
            /* Ignore if not available */
        }
    }

    public static Optional<Bom> match(byte[] bytes, int offset, int length) {
        return _boms.stream().filter(b -> b.matches(bytes, offset, length)).findFirst();
    }

    public static int maxBomLength() {
        return _maxBomLength;
    }

    private final Charset _charset;
    private final byte[] _bytes;

    private Bom(Charset charset, byte[] bytes) {
        _charset = charset;
        _bytes = bytes;
    }

    public Charset charset() {
        return _charset;
    }

    private boolean matches(byte[] bytes, int offset, int length) {
        // Compares the whole mark with at most length bytes from offset, so input shorter than the
        // mark gives ranges of different length and never matches.
        return _charset != null
                && Arrays.equals(_bytes, 0, _bytes.length, bytes, offset, Math.min(length, _bytes.length));
    }

    public int length() {
        return _bytes.length;
    }

}
