/*
 * Stores a strictly increasing set of ids as runs of consecutive values, each kept as a start and
 * a length (end minus start) in parallel int arrays filled in chunks of ARRAY_LENGTH. Full chunks
 * move to the completed lists, and a fresh current chunk is started. add and addRange append in
 * order, merging an id or run that directly follows the last run. write, toBytes, getLengthInBytes
 * and asString render the same comma-separated text such as "1-3,7", optionally trimmed to ids at
 * or above fromId, and fromString parses it back; toStream and fromStream do the same with a
 * control-byte binary form.
 */
package com.jalvelio.common;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A more compact way to store a list of id's. All id's must be larger than the previous one, and all id's must be greater
 * than or equal to zero.
 */
public class RangeList {
    /**
     * Number of slots per chunk; every array in the completed lists is exactly this long and full.
     */
    private final int ARRAY_LENGTH;
    /**
     * Full chunks of run starts in append order; entry k pairs with entry k of
     * completedLengthList.
     */
    private List<int[]> completedStartList = Lists.newArrayList();
    private List<int[]> completedLengthList = Lists.newArrayList();
    /**
     * Current chunk, allocated by the first add; null means the list is empty. A length of 0 marks
     * a single id, so run 5..7 is start 5, length 2.
     */
    private int[] currentStarts;
    private int[] currentLengths;
    /**
     * Index of the last filled slot in the current chunk, not the next free one, so the current
     * chunk holds currentIndex + 1 runs.
     */
    private int currentIndex;

    /**
     * Control bytes of the binary form: RANGE is followed by two ints (first and last id), SINGLE
     * by one int, HEARTBEAT by nothing and is skipped on read, and EOF ends the list.
     */
    private static final int RANGE = 0;
    private static final int SINGLE = 1;
    private static final int HEARTBEAT = 2;
    private static final int EOF = 3;
    /**
     * Value DataInputStream.read returns at end of input; fromStream treats it as the stream
     * ending before EOF, and an empty query uses it as its cursor.
     */
    private static final int EOS = -1;

    public RangeList() {
        ARRAY_LENGTH = 8192;
    }

    /**
     * Package-visible constructor choosing the chunk size, so chunk rollover can happen after only
     * a few runs.
     */
    RangeList(final int array_length) {
        this.ARRAY_LENGTH = array_length;
    }

    /**
     * Appends id after the last run, which must end below id. If id is exactly one past that end,
     * the run's length grows; otherwise id opens a new run with length 0, first moving the current
     * chunk to the completed lists when it is full. For example, add(5), add(6), add(7), add(10)
     * leaves starts [5, 10] and lengths [2, 0]. A duplicate or smaller id fails the check with
     * IllegalArgumentException and leaves the list unchanged.
     */
    public RangeList add(final int id) {
        if (currentStarts == null) {
            currentStarts = new int[ARRAY_LENGTH];
            currentLengths = new int[ARRAY_LENGTH];
            // currentIndex is still 0 here, so the first id lands in slot 0 with the zero length
            // the new array already holds.
            currentStarts[currentIndex] = id;
        } else {
            final int length = currentLengths[currentIndex];
            int nextIdInRange = currentStarts[currentIndex] + length + 1;
            Preconditions.checkArgument(id >= nextIdInRange, "id %s must be greater or equal to %s" , id, nextIdInRange);
            if (nextIdInRange == id) { // if we are still in range
                ++currentLengths[currentIndex];
            } else { // new start of range
                ++currentIndex;
                // The new slot index has run off the end, so the full arrays go to the completed
                // lists and slot 0 of a fresh pair is used.
                if (currentIndex == ARRAY_LENGTH) {
                    completedStartList.add(currentStarts);
                    completedLengthList.add(currentLengths);
                    currentStarts = new int[ARRAY_LENGTH];
                    currentLengths = new int[ARRAY_LENGTH];
                    currentIndex = 0;
                }
                currentStarts[currentIndex] = id;
            }
        }
        return this;
    }

    /**
     * True only until the first add or addRange allocates the current chunk.
     */
    public boolean isEmpty() {
        return currentStarts == null;
    }

    /**
     * Appends the inclusive run from..to. When from is one past the last run's end, that run is
     * extended by to - from + 1 ids, so run 5..7 (length 2) followed by addRange(8, 10) becomes
     * 5..10 (length 5). Otherwise add(from) enforces ordering and opens a run whose length is then
     * set to to - from.
     */
    public RangeList addRange(final int from, final int to) {
        if (isEmpty()) {
            add(from);
            currentLengths[0] = (to-from); // may be negative here. addRange(from, from-1) can be called, which is empty
        } else {
            final int nextIdInRange = currentStarts[currentIndex] + currentLengths[currentIndex] + 1;
            if (nextIdInRange == from) { // if we are in range
                currentLengths[currentIndex] += (to - from) +1;
            } else { // new start of range
                add(from);
                currentLengths[currentIndex] = to - from;
            }
        }
        return this;
    }

    // Ranges ending before fromId are skipped, a range containing fromId starts at fromId
    public void write(final OutputStream stream, final int fromId) throws IOException {
        // prefix becomes a comma only once something has been written, so runs skipped by fromId
        // leave no leading separator. Text goes out as UTF-8, and the stream is neither flushed
        // nor closed.
        String prefix = "";
        // The loop runs one step past the completed chunks; that extra step, i ==
        // completedStartList.size(), reads the current chunk.
        for (int i = 0; i < completedStartList.size()+1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else {
                // An empty list has no current chunk, so empty arrays with count 0 make the inner
                // loop do nothing.
                if (isEmpty()) {
                    starts = new int[0];
                    lengths = new int[0];
                    count = currentIndex; // 0
                } else {
                    starts = currentStarts;
                    lengths = currentLengths;
                    count = currentIndex + 1;
                }
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                // start + length is the run's inclusive last id.
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    stream.write(range.getBytes(StandardCharsets.UTF_8));
                    prefix = ",";
                }
            }
        }
    }

    /**
     * Lazy form of write: each iterator yields one run's UTF-8 bytes per next(), the first without
     * and later ones with a leading comma, and skips runs that formatRange drops. Each call to
     * iterator() starts a fresh cursor with an empty prefix.
     */
    public Iterable<byte[]> toBytes(final int fromId) {
        return () -> new AbstractIterator<byte[]>() {
            private String prefix = "";
            // i is the next chunk to load and j the next slot in the loaded one; j and count both
            // start at 0, so the first computeNext loads chunk 0.
            private int i = 0;
            private int[] starts;
            private int[] lengths;
            private int j = 0;
            private int count = 0;

            @Override
            protected byte[] computeNext() {
                while (true) {
                    // The loaded chunk is used up: once i has passed the current chunk there is
                    // nothing left; otherwise the next chunk is loaded.
                    if (j == count) {
                        if (i == completedStartList.size() + 1) {
                            return endOfData();
                        }
                        if (i < completedStartList.size()) {
                            starts = completedStartList.get(i);
                            lengths = completedLengthList.get(i);
                            count = ARRAY_LENGTH;
                        } else {
                            if (isEmpty()) {
                                starts = new int[0];
                                lengths = new int[0];
                                count = currentIndex; // 0
                            } else {
                                starts = currentStarts;
                                lengths = currentLengths;
                                count = currentIndex + 1;
                            }
                        }
                        i++;
                        j = 0;
                    }
                    if (j < count) {
                        int start = starts[j];
                        int length = lengths[j];
                        String range = formatRange(prefix, fromId, start, start + length);
                        // j advances before the null check, so a run trimmed away by fromId is
                        // passed over and the loop tries the next one.
                        j++;
                        if (range != null) {
                            prefix = ",";
                            return range.getBytes(StandardCharsets.UTF_8);
                        }
                    }
                }
            }
        };

    }

    public interface Query {
        /**
         * Queries this rangeList.
         *
         * <strong>Note that an instance of this class should be used for sequentially queried values!</strong>
         *
         * @param id The value to query for.
         * @return  true if the value is contained in the rangeList
         */
        boolean contains(int id);
    }

    // none of these are thread safe?
    public Query newSequentialQuery() {
        return new SequentialQuery();
    }

    /**
     * Cursor over the runs. bucketIndex picks a chunk, with completedStartList.size() meaning the
     * current chunk, and bucketPosition picks the run within it. currentId holds the smallest
     * stored id not below the last queried one. The cursor only moves forward, so a query smaller
     * than currentId gets false without moving back.
     */
    private class SequentialQuery implements Query {
        private int bucketIndex;
        private int bucketPosition;
        private boolean done;
        private int currentId;

        SequentialQuery() {
            // An empty list is done from the start, so every contains returns false.
            if (isEmpty()) {
                done = true;
                currentId = EOS;
            } else {
                bucketIndex = 0;
                bucketPosition = 0;
                if (completedStartList.isEmpty()) {
                    // The cursor starts at the very first stored id, which is in the current chunk
                    // only when no chunk has been completed.
                    currentId = currentStarts[0];
                } else {
                    currentId = completedStartList.get(0)[0];
                }
            }
        }

        /**
         * Moves the cursor to the first run whose end is at least id. currentId becomes id when a
         * run covers it, or that run's start when id falls in a gap; passing the last run sets
         * done. With runs 5..7 and 10, advanceTo(8) stops at run 10 with currentId 10, and
         * advanceTo(12) sets done.
         */
        private void advanceTo(final int id) {
            // iterate bucket per bucket
            while (true) {
                // Index completedStartList.size() is the current chunk, so anything beyond it
                // means every run has been passed.
                if (bucketIndex > completedStartList.size()) {
                    // nothing more to be done
                    done = true;
                    return;
                }
                final int[] bucketStarts;
                final int[] bucketLengths;
                final int bucketSize;
                if (bucketIndex == completedStartList.size()) {
                    bucketStarts = currentStarts;
                    bucketLengths = currentLengths;
                    bucketSize = currentIndex + 1;
                } else {
                    bucketStarts = completedStartList.get(bucketIndex);
                    bucketLengths = completedLengthList.get(bucketIndex);
                    // Completed chunks are full, so their array length equals their run count.
                    bucketSize = bucketStarts.length;
                }

                // step inside a bucket
                while (true) {
                    int start = bucketStarts[bucketPosition];
                    if (id < start) {
                        currentId = start;
                        return;
                    }
                    int end = start + bucketLengths[bucketPosition];
                    if (id <= end) {
                        currentId = id;
                        return;
                    }
                    // id lies past this run's end, so step to the next run, or to the next chunk's
                    // first slot when this chunk is used up.
                    ++bucketPosition;
                    if (bucketPosition < bucketSize) {
                        continue;
                    }
                    break;
                }
                ++bucketIndex;
                bucketPosition = 0;
            }
        }

        @Override
        public boolean contains(final int id) {
            // Negative ids are rejected even when the list is empty.
            Preconditions.checkArgument(id >= 0, "negative id not allowed");
            if (done) {
                return false;
            }
            // Only an id beyond the cursor moves it; an equal id returns true directly. With runs
            // 5..7 and 10: contains(6) gives true, contains(8) moves the cursor to 10 and gives
            // false, and contains(10) gives true.
            if (id > currentId) {
                advanceTo(id);
            }
            return !done && currentId == id;
        }
    }

    /**
     * Source of the binary form: readControl returns the next control byte, or EOS at end of
     * input, and readInt returns the next int.
     */
    public interface BinaryInput {
        int readControl() throws IOException;
        int readInt() throws IOException;
    }

    /**
     * Function that may throw IOException; fromStream uses it to read from the input before the
     * control bytes.
     */
    @FunctionalInterface
    public interface CheckedReaderFunction<I, R> {
        R apply(final I t) throws IOException;
    }

    /**
     * Renders the inclusive run start..end so that it begins no earlier than fromId: a run
     * reaching past fromId prints from fromId, a run ending at fromId prints just fromId, and a
     * run ending before fromId gives null. With run 5..9: fromId 3 gives "5-9", 7 gives "7-9", 9
     * gives "9" and 10 gives null. prefix is put in front of any non-null result.
     */
    private String formatRange(final String prefix, final int fromId, final int start, final int end) {
        if (fromId >= start) {
            if (fromId < end) {
                return prefix + fromId + '-' + end;
            } else if (fromId == end) {
                return prefix + fromId;
            }
        } else {
            if (start < end) {
                return prefix + start + '-' + end;
            } else {
                return prefix + start;
            }
        }
        return null;
    }


    /**
     * Counts what write(stream, fromId) would emit by building the same strings; every character
     * is a digit, comma or hyphen, so the character count equals the UTF-8 byte count.
     */
    public int getLengthInBytes(final int fromId) {
        int lengthInBytes = 0;
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else {
                if (isEmpty()) {
                    starts = new int[0];
                    lengths = new int[0];
                    count = currentIndex; // 0
                } else {
                    starts = currentStarts;
                    lengths = currentLengths;
                    count = currentIndex + 1;
                }
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    lengthInBytes += range.length();
                    prefix = ",";
                }
            }
        }
        return lengthInBytes;
    }

    public String asString() {
        // Integer.MIN_VALUE as fromId lies below any non-negative start, so no such run is trimmed
        // or skipped.
        return asString(Integer.MIN_VALUE);
    }

    /**
     * Same text as write, gathered into a String; an empty list gives an empty string.
     */
    public String asString(final int fromId) {
        StringBuilder output = new StringBuilder();
        String prefix = "";
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else {
                if (isEmpty()) {
                    starts = new int[0];
                    lengths = new int[0];
                    count = currentIndex; // 0
                } else {
                    starts = currentStarts;
                    lengths = currentLengths;
                    count = currentIndex + 1;
                }
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                String range = formatRange(prefix, fromId, start, start + length);
                if (range != null) {
                    output.append(range);
                    prefix = ",";
                }
            }
        }
        return output.toString();
    }

    /**
     * Parses the text form, so "1-3,7" becomes addRange(1, 3) then add(7). Digits collect in a
     * buffer; '-' turns the buffer into a pending start, ',' closes an item, and the end of input
     * closes the last one. Empty input gives an empty list. Any other character, whitespace
     * included, throws IllegalStateException, as does a separator with no digits before it. Items
     * out of order fail the ordering check in add.
     */
    public static RangeList fromString(final Reader reader) throws IOException {
        final RangeList rangeList = new RangeList();
        final StringBuilder collect = new StringBuilder();
        Integer start = null;
        while (true) {
            final int read = reader.read();
            if (read < 0) {
                break;
            }
            char ch = (char)read;
            switch (ch) {
                case '-':
                    Preconditions.checkState(collect.length() != 0, "digits expected");
                    start = Integer.parseInt(collect.toString());
                    collect.setLength(0); // reset
                    break;
                case ',':
                    Preconditions.checkState(collect.length() != 0, "digits expected");
                    final int end = Integer.parseInt(collect.toString());
                    collect.setLength(0); // reset
                    if (start != null) {
                        rangeList.addRange(start, end);
                        start = null;
                    } else {
                        rangeList.add(end);
                    }
                    break;
                default:
                    if (CharMatcher.inRange('0', '9').matches(ch)) {
                        collect.append(ch);
                        break;
                    }
                    throw new IllegalStateException("unknown character: " + ch);
            }
        }
        // Flushes the final item, which has no trailing comma; a pending start with no digits
        // after it, as in "5-", fails the check.
        if (start != null || collect.length() > 0) {
            Preconditions.checkState(collect.length() != 0, "digits expected");
            if (start != null) {
                rangeList.addRange(start, Integer.parseInt(collect.toString()));
            } else {
                rangeList.add(Integer.parseInt(collect.toString()));
            }
        }
        return rangeList;
    }

    /**
     * Reads the binary form through a DataInputStream, which is closed, along with the given
     * stream, when reading ends or fails.
     */
    public static RangeList fromStream(final InputStream inputStream, final CheckedReaderFunction<BinaryInput, java.util.OptionalInt> checkedReaderFunction) throws IOException {
        try (DataInputStream dis = new DataInputStream(inputStream)) {
            return fromStream(new BinaryInput() {
                @Override
                public int readControl() throws IOException {
                    // read() gives one unsigned byte, or -1 at end of input, which fromStream
                    // takes as EOS.
                    return dis.read();
                }

                @Override
                public int readInt() throws IOException {
                    // readInt reads four big-endian bytes and throws EOFException if the input
                    // ends first.
                    return dis.readInt();
                }
            }, checkedReaderFunction);
        }
    }

    /**
     * Calls checkedReaderFunction once before the first control byte, so it can consume data that
     * comes before the list; its returned value is not used here. HEARTBEAT bytes are then
     * skipped, and SINGLE and RANGE add one id or an inclusive run. Any other byte stops the loop:
     * EOF returns the list, EOS throws IOException for a premature end, and anything else throws
     * IOException naming the byte.
     */
    public static RangeList fromStream(final BinaryInput input, final CheckedReaderFunction<BinaryInput, java.util.OptionalInt> checkedReaderFunction) throws IOException {
        final RangeList rangeList = new RangeList();
        checkedReaderFunction.apply(input);
        int control;
        while (true) {
            control = input.readControl();
            if (control == HEARTBEAT) {
                continue;
            } else if (control == SINGLE) {
                int id = input.readInt();
                rangeList.add(id);
            } else if (control == RANGE) {
                int from = input.readInt();
                int to = input.readInt();
                rangeList.addRange(from, to);
            } else break;
        }
        if (control == EOF) {
            return rangeList;
        } else if (control == EOS) {
            throw new IOException("End of stream before EOF control byte was read");
        } else {
            throw new IOException("Unexpected control byte " + control + " in range list stream");
        }
    }

    /**
     * Writes the form fromStream reads. Each run left after fromId trimming becomes a RANGE byte
     * with its first and last id, or a SINGLE byte with one id, and a final EOF byte ends the
     * list. The DataOutputStream is not closed, so the caller's stream stays open.
     */
    public void toStream(final OutputStream outputStream, final int fromId) throws IOException {
        //noinspection resource
        @SuppressWarnings("java:S2095")
        DataOutputStream dos = new DataOutputStream(outputStream);
        for (int i = 0; i < completedStartList.size() + 1; i++) {
            int[] starts;
            int[] lengths;
            int count;
            if (i < completedStartList.size()) {
                starts = completedStartList.get(i);
                lengths = completedLengthList.get(i);
                count = ARRAY_LENGTH;
            } else {
                if (isEmpty()) {
                    starts = new int[0];
                    lengths = new int[0];
                    count = currentIndex; // 0
                } else {
                    starts = currentStarts;
                    lengths = currentLengths;
                    count = currentIndex + 1;
                }
            }
            for (int j = 0; j < count; j++) {
                int start = starts[j];
                int length = lengths[j];
                writeRange(dos, fromId, start, start + length);
            }
        }
        dos.write(EOF);
    }

    /**
     * Binary counterpart of formatRange with the same trimming; a run ending before fromId writes
     * nothing. With run 5..9 and fromId 9 it writes SINGLE then 9.
     */
    private void writeRange(final DataOutputStream dos, final int fromId, final int start, final int end) throws IOException {
        if (fromId >= start) {
            if (fromId < end) {
                dos.write(RANGE);
                dos.writeInt(fromId);
                dos.writeInt(end);
            } else if (fromId == end) {
                dos.write(SINGLE);
                dos.writeInt(fromId);
            }
        } else {
            if (start < end) {
                dos.write(RANGE);
                dos.writeInt(start);
                dos.writeInt(end);
            } else {
                dos.write(SINGLE);
                dos.writeInt(start);
            }
        }
    }
}
