/*
 * Pages through a log fetched from a LogFileService in 128 KiB byte ranges, keeping a sliding list
 * of decoded lines. position is the byte offset of the buffered region or, after adjustPosition, a
 * negative marker -(target + 1) telling the next load to refill from target; linepos is the first
 * line to emit. load extends the buffer forward when the window runs past its end and backward
 * when linepos has gone negative, then passes every buffered line from linepos on to the consumer.
 */
package com.jalvelio.ui.log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpBigFileService implements BigFileService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpBigFileService.class);
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    /**
     * 131072 bytes per request.
     */
    private static final int BUFFER_SIZE = 1024*128;


    private final LogFileService service;
    private final UiLog log;

    /**
     * -1 means nothing loaded yet and maps to offset 0 on the first load.
     */
    private long position = -1;
    private int linepos = 0;
    /**
     * Fraction last given to adjustPosition, used to place linepos inside a refilled buffer.
     */
    private float percent = 0.0f;
    /**
     * Byte count from the first buffer after a reposition; the next forward extension uses it
     * once, then it is reset to 0.
     */
    private int initialOffset = 0;
    private List<String> lines = new ArrayList<String>();

    HttpBigFileService(UiLog log, LogFileService service) {
        this.log = log;
        this.service = service;
    }

    /**
     * Fetches bsize bytes at offset and splits them on newlines, dropping a partial first line
     * unless offset is 0 and a partial last line when the range ends before the file does.
     * Appending drops the older half of the buffer and adds the new lines at the end; prepending
     * drops the newer half and adds them at the front.
     */
    private int loadBuffer(boolean append, boolean clear, long offset, int bsize) throws LogFileContentRequestFailedException {

        byte[] content = service.content(log, offset, bsize);
        if (content.length == 0) {
            // An empty response leaves the buffer untouched and reports 0 bytes.
            return 0;
        }
        final String s = new String(content, UTF8);

        final String[] splitLines = s.split("\\n");
        if(clear) {
            lines = new ArrayList<String>();
        }

        // Half of the buffer as it was before this fetch is discarded, so it never grows by more
        // than one chunk at a time.
        final int len = lines.size() / 2;
        final boolean removeFirst = offset != 0;
        final boolean removeLast = (offset + bsize) < log.getSize();

        if(append) {
            for(int i = 0; i < len; i++) {
                lines.remove(0);
                // linepos moves back with each removed front line so it still points at the same
                // text; this can drive it negative.
                linepos--;
            }

            final int stop = removeLast ? splitLines.length-1 : splitLines.length;
            for (int i = removeFirst ? 1 : 0; i < stop; i++) {
                final String line = splitLines[i];
                lines.add(line);
            }
        } else {

            for(int i = 0; i < len; i++) {
                lines.remove(lines.size()-1);
            }

            final int start = removeLast ? 2 : 1;
            final int stop = removeFirst ? 1 : 0;
            // Walking backwards while inserting at index 0 keeps the new lines in file order;
            // start 2 skips the partial last fragment.
            for (int i = splitLines.length - start; i >= stop; i--) {
                final String line = splitLines[i];
                lines.add(0, line);

            }
            // With a 10-line buffer, 5 lines are kept, and linepos lands on the last prepended
            // line, just above the retained ones.
            linepos = lines.size() - len - 1;
        }

        // The returned count starts from the bytes received and is corrected by the length, plus
        // newline, of each fragment that was dropped.
        int pos = content.length;
        if(removeFirst) {
            pos += splitLines[0].length()+1;
        }
        if(removeLast) {
            pos -= splitLines[splitLines.length-1].length()+1;
        }
        return pos;
    }

    @Override
    public void load(Consumer<String> consumer, final int visibleLines) throws LogFileContentRequestFailedException {

        if(position < 0) {
            // Decodes the marker: -1 becomes 0, and -1001 becomes offset 1000.
            position = position == -1 ? 0 : -position - 1;
            LOGGER.debug("[{}] file size is {} bytes", log.getName(), log.getSize());
            initialOffset = loadBuffer(true, true, position, BUFFER_SIZE);
            // Places the window at the same fraction of the new buffer as was requested of the
            // file.
            linepos = (int)(lines.size()*percent);
        }

        final int bufferLines = lines.size();
        if((linepos + visibleLines) > bufferLines) {
            // After a fresh load at offset 0 that covered 130000 bytes, the next chunk starts at
            // 130000; from then on initialOffset is 0 and chunks start at position + 131072.
            final long nextOffset = initialOffset < position ? position + BUFFER_SIZE : initialOffset;
            initialOffset = 0;
            final long size = log.getSize();
            if(nextOffset < size) {
                position += loadBuffer(true, false, nextOffset, BUFFER_SIZE);
            }
            // Near the end of the file the window is pulled back so the last screen is full: 500
            // lines with 30 visible turns linepos 490 into 470.
            if((position+BUFFER_SIZE >= size) && linepos>(lines.size()-visibleLines)) {
                linepos = Math.max(0, lines.size()-visibleLines);
            }
        } else {
            if(linepos<0) {
                if (position == 0) {
                    linepos = 0;
                } else {
                    long offset = position - BUFFER_SIZE;
                    if (offset < 0) {
                        offset = 0;
                    }
                    // Loads up to one chunk before the buffer and moves position back by the bytes
                    // it covered; offsets below 0 are clamped to the file start.
                    position -= loadBuffer(false, false, offset, BUFFER_SIZE);
                }
            }
        }

        final int len = lines.size();
        // Every line from linepos to the end of the buffer is sent, not only visibleLines of them.
        for(int i = linepos; i < len; i++) {
            final String line = lines.get(i);
            consumer.accept(line);
        }

    }

    @Override
    public long getSize() {
        return log.getSize();
    }

    @Override
    public float getProgress() {
        final long size = log.getSize();
        // An empty file reports 1.0; otherwise position 65536 in a 262144-byte file gives 0.25.
        return size == 0 ? 1.0f : (1.0f*position/size);
    }

    @Override
    public void adjustPosition(float percent) {
        long target;
        long size = log.getSize();

        if(percent == 1.0f) {
            target = size;
        } else {
            target = (long) (size * percent);
        }
        // Past the middle the target backs off one chunk so the refill reads towards the target:
        // 1.0 on a 1000000-byte file gives target 868928 and position -868929. Nothing is fetched
        // until the next load.
        if(percent > 0.5) {
            target = Math.max(0, target - BUFFER_SIZE);
        }

        position = -(target + 1);
        this.percent = percent;
    }

    @Override
    public void adjustLine(int change) {
        // Never goes below 0; scrolling back past the buffer start relies on the negative linepos
        // left by loadBuffer.
        linepos = Math.max(0, linepos + change);
    }
}
