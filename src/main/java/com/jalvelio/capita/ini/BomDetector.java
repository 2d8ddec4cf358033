/*
 * Looks at the start of a stream once for a byte order mark, then hands back the same stream with
 * the mark consumed and every later byte in place. Detection runs on the first call to any getter,
 * and later calls reuse its result.
 */
package com.jalvelio.capita.ini;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Detects the byte order mark in the given input stream. The detected bom is
 * mapped to a java charset.
 */
public final class BomDetector {
    private final Charset _defaultCharset;
    private final PushbackInputStream _input;
    private boolean detected;
    private Bom _bom;

    public BomDetector(InputStream input) {
        this(input, StandardCharsets.UTF_8);
    }

    public BomDetector(InputStream input, Charset defaultCharset) {
        // The pushback buffer is as large as the longest mark, so every byte read during detection
        // can be unread.
        _input = new PushbackInputStream(input, Bom.maxBomLength());
        _defaultCharset = defaultCharset;
    }

    public Optional<Bom> getBom() throws IOException {
        detect();
        return Optional.ofNullable(_bom);
    }

    public Charset getCharset() throws IOException {
        detect();
        return _bom != null ? _bom.charset() : _defaultCharset;
    }

    public InputStream getInputStream() throws IOException {
        detect();
        return _input;
    }

    private void detect() throws IOException {
        if (detected) {
            return;
        }
        final byte[] bytes = new byte[Bom.maxBomLength()];
        // A single read is used; an empty stream returns -1, which leaves no mark and the default
        // charset.
        final int n = _input.read(bytes);
        if (n > 0) {
            _bom = Bom.match(bytes, 0, n).orElse(null);
            if (_bom == null) {
                _input.unread(bytes, 0, n);
            } else {
                // Example: four bytes are read and a three-byte mark matches, so only the fourth
                // byte is pushed back.
                _input.unread(bytes, _bom.length(), n - _bom.length());
            }
        }
        detected = true;
    }

}
