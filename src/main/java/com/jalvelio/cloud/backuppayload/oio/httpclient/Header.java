package com.jalvelio.cloud.backuppayload.oio.httpclient;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Basic details about a header, which may be a single or multi-value header.
 *
 * <p>The same header can also contain multiple values, in which case the first match in {@link #getValues()} is the
 * most important.
 */
public class Header
{
    /**
     * The name to set.
     */
    private final String name;

    /**
     * The values to set for the name.
     */
    private final List<String> values;

    /**
     * Were multiple values provided previously that have been trimmed?
     */
    private boolean truncated;

    /**
     * Initialize the header.
     *
     * @param name   the name to set.
     * @param values the values to set.
     */
    public Header(String name, List<String> values)
    {
        // Delegates with truncated set to false; only the three-argument constructors or
        // setTruncated can mark a header as truncated.
        this(name, false, values);
    }

    /**
     * Initialize the header.
     *
     * @param name   the name to set.
     * @param values the values to set.
     */
    public Header(String name, String... values)
    {
        this(name, false, values);
    }

    /**
     * Initialize the header.
     *
     * @param hdr    the header name to set.
     * @param values the values to set.
     */
    public Header(HttpHeader hdr, List<String> values)
    {
        this(hdr.getName(), false, values);
    }

    /**
     * Initialize the header.
     *
     * @param hdr    the header name to set.
     * @param values the values to set.
     */
    public Header(HttpHeader hdr, String... values)
    {
        this(hdr.getName(), false, values);
    }

    /**
     * Initialize the header.
     *
     * @param name      the name to set.
     * @param truncated were multiple values discarded?
     * @param values    the values to set.
     */
    public Header(String name, boolean truncated, List<String> values)
    {
        this.name = Preconditions.checkNotNull(name, "name");
        this.truncated = truncated;
        // The list is copied, so later changes to the caller's list do not reach this header and
        // addValue never writes through to it.
        this.values = new ArrayList<>(Preconditions.checkNotNull(values, "values"));

        // Every value is checked for null after the copy; the message names the index of the first
        // null, such as "value[2]".
        int i = 0;
        for (final var v : values)
        {
            Preconditions.checkNotNull(v, "value[%s]", i++);
        }
    }

    /**
     * Initialize the header.
     *
     * @param name      the name to set.
     * @param truncated were multiple values discarded?
     * @param values    the values to set.
     */
    public Header(String name, boolean truncated, String... values)
    {
        // Arrays.asList wraps the varargs array, and the main constructor then copies it, so the
        // header never shares the caller's array.
        this(name, truncated, Arrays.asList(values));
    }

    /**
     * Unlike the constructors, this adds no null check, and it allows duplicates;
     * Headers.addHeader filters duplicates before calling it.
     */
    public void addValue(String value)
    {
        values.add(value);
    }

    /**
     * Set whether the header was truncated or not.
     *
     * @param truncated {@code true} if was truncated, otherwise {@code false}.
     */
    public void setTruncated(boolean truncated)
    {
        this.truncated = truncated;
    }

    /**
     * Get the name.
     *
     * @return the name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the values.
     *
     * @return an immutable collection of values.
     */
    public List<String> getValues()
    {
        return Collections.unmodifiableList(values);
    }

    /**
     * Get the number of values.
     *
     * @return the number of values.
     */
    public int getValueCount()
    {
        return values.size();
    }

    /**
     * Was this header truncated?
     *
     * @return {@code true} if the number of values sent was truncated, or {@code false} otherwise.
     */
    public boolean isTruncated()
    {
        return truncated;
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
        Header header = (Header) o;
        // The truncated flag is left out of equality and the hash, so two headers that differ only
        // in that flag compare equal.
        return Objects.equals(name, header.name) && Objects.equals(values, header.values);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, values);
    }

    @Override
    public String toString()
    {
        return "Header{" + "name='" + name + '\'' + ", values=" + values + ", truncated=" + truncated + '}';
    }
}
