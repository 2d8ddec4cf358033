package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;

/**
 * A collection of headers.
 */
public class Headers
{
    /**
     * The map of headers.
     */
    private final HashMap<String, Header> headers;

    /**
     * Initialize.
     */
    public Headers()
    {
        // A LinkedHashMap keeps headers in insertion order, so getNames, getHeaders and toString
        // list them in the order they were first added.
        headers = new LinkedHashMap<>();
    }

    /**
     * Add or update a header.
     *
     * @param hdr    the header to add or update.
     * @param values the values to add or update.
     *
     * @return self.
     */
    public Headers addHeader(HttpHeader hdr, String... values)
    {
        return addHeader(new Header(hdr.getName(), false, values));
    }

    /**
     * Add or update a header.
     *
     * @param name   the header name to add or update.
     * @param values the values to add or update.
     *
     * @return self.
     */
    public Headers addHeader(String name, String... values)
    {
        return addHeader(new Header(name, false, values));
    }

    /**
     * Add a header.
     *
     * <p>If the header is already present, then the value is only updated.</p>
     *
     * @param header the header info to add.
     */
    public Headers addHeader(Header header)
    {
        // The lookup uses the exact name, so names differing only in case, such as "Host" and
        // "host", are kept as separate entries.
        final var h = headers.get(header.getName());
        if (null == h)
        {
            // The caller's Header object is stored as it is, so later merges call addValue on that
            // same object.
            headers.put(header.getName(), header);
        }
        else
        {
            // Only values not already present are appended, in their given order; adding "a","b"
            // and then "b","c" leaves "a","b","c".
            for (final var value : header.getValues())
            {
                if (!h.getValues().contains(value))
                {
                    h.addValue(value);
                }
            }

            // The truncated flag is only ever raised here, never cleared, so one truncated
            // addition marks the stored header for good.
            if (header.isTruncated())
            {
                h.setTruncated(true);
            }
        }

        return this;
    }

    /**
     * Remove a header.
     *
     * @param hdr the header to remove. If this isn't present, then nothing happens
     */
    public Headers removeHeader(HttpHeader hdr)
    {
        headers.remove(hdr.getName());
        return this;
    }

    /**
     * Remove a header.
     *
     * @param name the header name to remove. If this isn't present, then nothing happens
     */
    public Headers removeHeader(String name)
    {
        headers.remove(name);
        return this;
    }

    /**
     * Get the names of all the headers present.
     *
     * @return an immutable collection of names.
     */
    public Collection<String> getNames()
    {
        return Collections.unmodifiableCollection(headers.keySet());
    }

    /**
     * Get all headers.
     *
     * @return an immutable collection of headers.
     */
    public Collection<Header> getHeaders()
    {
        return Collections.unmodifiableCollection(headers.values());
    }

    /**
     * Get a header by name, if it is present.
     *
     * @param hdr the header to get.
     *
     * @return the header if it is present, or an empty optional otherwise.
     */
    public Optional<Header> getHeader(HttpHeader hdr)
    {
        return Optional.ofNullable(headers.get(hdr.getName()));
    }

    /**
     * Get a header by name, if it is present.
     *
     * @param name the header name to get.
     *
     * @return the header if it is present, or an empty optional otherwise.
     */
    public Optional<Header> getHeader(String name)
    {
        return Optional.ofNullable(headers.get(name));
    }

    /**
     * Check if a header is present.
     *
     * @param hdr the header to check for.
     *
     * @return {@code true} if present.
     */
    public boolean hasHeader(HttpHeader hdr)
    {
        return headers.containsKey(hdr.getName());
    }

    /**
     * Check if a header is present.
     *
     * @param name the header name to check for.
     *
     * @return {@code true} if present.
     */
    public boolean hasHeader(String name)
    {
        return headers.containsKey(name);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final var headers1 = (Headers) o;
        // Equality uses map equality, which ignores insertion order, and it compares each Header
        // through Header.equals, which ignores truncation.
        return Objects.equals(headers, headers1.headers);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(headers);
    }

    @Override
    public String toString()
    {
        // Prints each header on its own indented line with commas between them; an empty
        // collection prints as "Headers{headers={" followed by a newline and "}".
        final StringBuilder sb = new StringBuilder("Headers{headers={");
        boolean first = true;

        for (final var h : headers.values())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                sb.append(',');
            }

            sb.append("\n    ");
            sb.append(h);
        }

        sb.append("\n}");
        return sb.toString();
    }
}
