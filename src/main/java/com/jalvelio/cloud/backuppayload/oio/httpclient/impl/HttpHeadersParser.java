/*
 * Parses an HTTP header block from the connection into Headers, reading one line at a time into a
 * fixed buffer. Each line either starts a new field, with the name up to the first colon, or, when
 * it begins with a space or tab, continues the previous field's value. A field is added only when
 * the next field line or the closing blank line shows that it is complete. Overlong lines are cut
 * to the buffer size with the rest skipped, and folded values are capped at maxHeaderLength; both
 * cuts mark the header truncated instead of failing.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Header;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Headers;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
class HttpHeadersParser {

    private static final int DEFAULT_MAX_HEADER_LINE_LENGTH = 8*1024;
    private static final int DEFAULT_MAX_HEADER_LENGTH = 8*1024;

    private final HttpInputStream in;
    private final byte[] buf;
    private final int maxHeaderLength;
    private boolean truncated;

    HttpHeadersParser(HttpInputStream in) {
        this(in, DEFAULT_MAX_HEADER_LINE_LENGTH, DEFAULT_MAX_HEADER_LENGTH);
    }

    HttpHeadersParser(HttpInputStream in, int maxHeaderLineLength) {
        this(in, maxHeaderLineLength, DEFAULT_MAX_HEADER_LENGTH);
    }

    HttpHeadersParser(HttpInputStream in, int maxHeaderLineLength, int maxHeaderLength) {
        this.in=in;
        Preconditions.checkArgument(maxHeaderLineLength>0, "maxHeaderLineLength <= 0");
        // A folded value must be able to hold at least one full line; with the defaults both
        // limits are 8 KiB.
        Preconditions.checkArgument(maxHeaderLength>=maxHeaderLineLength, "maxHeaderLength < maxHeaderLineLength");
        this.buf=new byte[maxHeaderLineLength];
        this.maxHeaderLength = maxHeaderLength;
    }

    Headers parse() throws IOException {
        Headers headers=new Headers();
        String lastName = null;
        String lastValue = null;
        truncated = false;

        while (true) {
            final HttpInputStream.LineResult lr = in.readLine(buf);
            // The buffer filled before the line ended, so the rest of the line is skipped and only
            // the first buf.length bytes are used.
            if (lr.incomplete()) {
                final int discarded = in.skipUntilEOL();
                log.debug("Discarded {} bytes at end of HTTP header line ({} bytes used)", discarded, lr.getSize());
                truncated = true;
            }
            // An empty line ends the header block; the pending field is added before returning.
            if (lr.getSize()==0) {if (null != lastName) headers.addHeader(new Header(lastName, truncated, lastValue)); return headers;}

            int valueStart = 0;

            if (buf[0]==HttpParseUtil.SP || buf[0]==HttpParseUtil.HTAB) {
                if (lastName==null) {throw new HttpException("Header continuation but no header to continue");}
            } else {
                if (null!=lastName) {
                    headers.addHeader(new Header(lastName, truncated, lastValue));
                    truncated = false;
                }

                final int colon = find(0,lr.getSize(),HttpParseUtil.COLON);
                // Rejects a line with no colon, and one with an empty name such as :x.
                if (colon<=0) {throw new HttpException("Invalid header field name");}
                lastName = new String(buf, 0, colon, StandardCharsets.US_ASCII);
                valueStart = colon + 1;
                lastValue = null;
            }

            int valueEnd = lr.getSize();

            // Trims optional whitespace on both sides, so Accept:  text/plain followed by a tab
            // yields text/plain; on a continuation line this also drops the leading fold
            // whitespace.
            while (valueStart < lr.getSize() && HttpParseUtil.isOWS(buf[valueStart])) {valueStart++;}
            while (valueEnd > valueStart && HttpParseUtil.isOWS(buf[valueEnd-1])) {valueEnd--;}
            validateHeaderValue(lastName, valueStart, valueEnd);
            lastValue = appendValue(lastValue, valueStart, valueEnd);
        }
    }

    private String appendValue(String lastValue, int valueStart, int valueEnd) {
        final int length = valueEnd - valueStart;
        final String value = new String(buf, valueStart, length, StandardCharsets.ISO_8859_1);
        if (null==lastValue) {
            lastValue = value;
        } else {
            if (lastValue.length()>=maxHeaderLength) { truncated = true; }
            else if (lastValue.length() + 1 + value.length() > maxHeaderLength) {
                // Example with maxHeaderLength 10: abcdef plus ghijk would make 12 characters, so
                // only ghi is appended, giving abcdef ghi at exactly 10.
                lastValue = lastValue + " " + value.substring(0, maxHeaderLength - 1 - lastValue.length());
                truncated = true;
            } else {
                lastValue = lastValue + " " + value;
            }
        }
        return lastValue;
    }

    private void validateHeaderValue(String lastName, int valueStart, int valueEnd) {
        for (int i = valueStart; i<valueEnd; i++) {
            if (!(HttpParseUtil.isVCHAR(buf[i]) || HttpParseUtil.isObsText(buf[i]) || buf[i]==HttpParseUtil.HTAB))
                {throw new HttpException("Invalid character in header field '" + lastName + "'");}
        }
    }

    private int find(int off, int len, byte value) {
        for (int i=off; i<off+len; i++) {
            if (buf[i]==value) {return i;}
        }
        return -1;
    }

}
