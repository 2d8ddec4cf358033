package com.jalvelio.cloud.backuppayload.jetty;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Virtual stream buffer used by low level backup payload I/O.
 * <p>
 * A virtual buffer is a finite sized view of an arbitrarily long stream of data.  The view comprises a set of
 * finite sized {@link ByteBuffer buffers} which are used to hold consecutive portions of the stream.
 * <p>
 * The capacity of a virtual buffer is set by the size of each individual buffer and by the number of buffers.
 * <p>
 * The buffers are used as a circular list.  There are two clients of the buffer; the producer and the consumer.
 * The head index indicates where the producer acquires buffers and the tail index where the consumer releases
 * buffers.  Each buffer is associated with a stream position, so the head and tail positions delimit the part of
 * the stream held by the view.
 */
class BackupVirtualPayloadStreamView
{
     private static final Logger LOGGER = LoggerFactory.getLogger( BackupVirtualPayloadStreamView.class );

    /** Counts the buffers available to be acquired. */
    private final Semaphore semaphore;

    /** Buffers that comprise the virtual view. */
    private final ByteBuffer[] buffers;

    /** assigned stream position for each buffer. */
    private final long[] positions;

    /** populated length, in bytes, of each corresponding {@link #buffers}. */
    private final int[] lengths;

    /** Producer's reference to insert buffer, the 'head' of the list. */
    private final AtomicInteger headIndex;

    /** producer's reference to current head position. */
    private final AtomicLong headPosition;

    /** Consumer's reference to removal buffer, the 'tail' of the list. */
    private final AtomicInteger tailIndex;

    /** consumer's reference to current tail position. */
    private final AtomicLong tailPosition;

    /** hash of the last state dump, used to avoid logging an unchanged state repeatedly. */
    private int lastDumpHashCode;

    /**
     * Construct this view with the specified buffer capacity.
     *
     * @param bufferSize the size, in bytes, of the individual buffers in the view.
     * @param bufferCount the count of buffers used to construct the view.
     */
    BackupVirtualPayloadStreamView( int bufferSize, int bufferCount )
    {
        checkArgument( bufferSize > 0, "buffer size %s must be positive", bufferSize );
        checkArgument( bufferCount > 1, "buffer count %s must be more than or equal to 2", bufferCount );

        // The three arrays are parallel: slot i of each describes the same buffer, so they must
        // always be indexed together.
        final ByteBuffer[] buffers = new ByteBuffer[ bufferCount ];
        final long[] positions = new long[ bufferCount ];
        final int[] lengths = new int[ bufferCount ];

        for( int cx = 0; cx < buffers.length; cx += 1 )
        {
            buffers[ cx ] = ByteBuffer.allocate( bufferSize );
            // Long.MIN_VALUE marks a slot as holding no stream position, which keeps an unused
            // slot below any real position in the search loops.
            positions[ cx ] = Long.MIN_VALUE;
            lengths[ cx ] = 0;
        }

        this.headIndex = new AtomicInteger();
        this.headPosition = new AtomicLong();

        this.tailIndex = new AtomicInteger();
        this.tailPosition = new AtomicLong();

        this.buffers = buffers;
        this.positions = positions;
        this.lengths = lengths;

        // A head index of -1 means nothing has been acquired yet; acquire, commit, release and
        // list all test for it, and nextIndex(-1) yields 0 so the first acquire takes slot 0.
        this.headIndex.set( -1 );
        this.tailIndex.set( 0 );

        // One permit per buffer: acquire takes a permit and release returns one, so the producer
        // can never overwrite a buffer the consumer has not released.
        this.semaphore = new Semaphore( buffers.length );
    }

    /**
     * Returns the next index for the specified index based over this view's buffer list.
     *
     * @param index the index value.
     *
     * @return the next index value.
     */
    private int nextIndex( int index )
    {
        // Wraps around the circular list, e.g. with 4 buffers index 3 is followed by 0.
        return( index + 1 ) % buffers.length;
    }

    /**
     * Returns the information size of this buffer.  The view size is obtained from the difference between the head
     * and tail positions.
     *
     * @return the view size, in bytes.
     * 
     * @consumer producer
     */
    long getViewSize()
    {
        // Positions are stream offsets, not buffer counts, so the result is in bytes and counts
        // the head buffer from its start position only.
        return( headPosition.get() - tailPosition.get() );
    }

    /**
     * Returns the head position in the context of the payload data stream.
     *
     * @return the head position.
     * 
     * @consumer producer
     */
    long getHeadPosition()
    {
        return( headPosition.get() );
    }

    /**
     * Commit a previously acquired 'head' buffer, making it available to the consumer.
     *
     * @param buffer buffer instance to commit.
     *
     * @producer
     */
    public void commit( ByteBuffer buffer )
    {
        // A committed buffer must be flipped, holding data from 0 to its limit; the limit becomes
        // the recorded length.
        checkArgument( buffer.position() == 0, "buffer position must be zero" );
        checkArgument( buffer.limit() > 0, "buffer limit must be greater than zero" );

        final int index = headIndex.get();

        checkState( index != -1, "acquire a buffer before calling commit" );
        checkState( buffers[ index ] == buffer, "must commit the head" );
        // A length of zero means not yet committed; acquire relies on a non-zero head length to
        // check contiguity.
        checkState( lengths[ index ] == 0, "only one commit allowed" );

        lengths[ index ] = buffer.limit();
    }

    /**
     * Acquires the next available buffer from this buffer. This will result in the head position of this view being
     * increased.  This method blocks for the specified interval.  The requested buffer is internally associated with
     * the specified stream position.
     *
     * @param position new head stream position
     * @param timeout the period, in milliseconds, to wait for a buffer to be available.
     *
     * @return the buffer is one is acquired, otherwise null once the wait time period has expired.
     *
     * @throws InterruptedException if interrupted while waiting for a buffer.
     *
     * @producer
     */
    ByteBuffer acquire( long position, long timeout ) throws InterruptedException
    {
        final int headIndex = this.headIndex.get();

        // The very first acquire must start the stream at 0; every later one must move the head
        // forward.
        checkState
        (
            position == 0 && headIndex == -1 || position > headPosition.get(),
            "position %s must be greater than head position %s",
            position,
            headPosition.get()
        );
        if( headIndex != -1 )
        {
            checkState( lengths[ headIndex ] > 0, "head not committed" );
            // Buffers must hold consecutive, gap-free stream data, e.g. a head at 65536 with 1000
            // committed bytes requires the next position 66536.
            checkState( positions[ headIndex ] + lengths[ headIndex ] == position, "position not equal to head position plus length" );
        }
        // Checks come before the permit is taken, so a failed check never consumes a permit; on
        // timeout the head is left unchanged.
        if( !semaphore.tryAcquire( timeout, TimeUnit.MILLISECONDS ) )
        {
            return( null );
        }

        final int nextIndex = nextIndex( headIndex );
        final ByteBuffer acquired = buffers[ nextIndex ];

        // Clearing resets position and limit to the full capacity, ready for the producer to fill.
        acquired.clear();

        this.positions[ nextIndex ] = position;
        // Zero length keeps this slot invisible to list() until it is committed.
        this.lengths[ nextIndex ] = 0;

        // update the head of the buffer.
        this.headIndex.set( nextIndex );
        this.headPosition.set( position );
        return( acquired );
    }

    /**
     * Releases buffers up to and including the specified position.  This will result in the tail position being
     * positioned and the buffers available for reuse.  Consumer.
     *
     * @param until the latest stream position to release.
     *
     * @return the number of buffers released.
     *
     * @throws IllegalStateException if the head position has not been already acquired.
     *
     * @consumer
     */
    int release( long until )
    {
        checkState( headIndex.get() != -1, "acquire must be called before release" );

        int index = this.tailIndex.get();
        int released = 0;

        // The head buffer is never released here, so at least one buffer always stays in the view.
        while( index != this.headIndex.get() )
        {
            final int next = nextIndex( index );

            // A buffer is released only when the whole of it lies at or before until, i.e. the
            // next buffer starts at or before until.
            if( until < positions[ next ] )
            {
                break;
            }
            positions[ index ] = Long.MIN_VALUE;
            // The tail moves to the next buffer's start, so the tail position is always a buffer
            // boundary.
            tailPosition.set( positions[ next ] );
            tailIndex.set( next );

            // Each released buffer returns one permit to the producer.
            semaphore.release();
            index = next;
            released += 1;
        }
        return( released );
    }

    /**
     * Finds the buffer index corresponding to the position within the data stream view.
     *
     * @param position the required stream position.
     *
     * @return the buffer index or -1 if the position is outside the boundaries of the buffer.
     *
     * @consumer
     */
    private int findStartBufferIndex( long position )
    {
        if( headIndex.get() == -1 )
        {
            return( -1 );
        }

        int index = tailIndex.get();

        // The head slot is not inspected in this loop; a position inside the head buffer is checked after it.
        while( index != this.headIndex.get() )
        {
            if( position == positions[ index ] )
            {
                return( index );
            }

            final int next = nextIndex( index );

            // The position lies inside this buffer when it is below the start of the next one.
            if( position < positions[ next ] )
            {
                return( index );
            }
            index = next;
        }
        if( position >= positions[ index ] && position < positions[ index ] + lengths[ index ] )
        {
            return( index );
        }
        return( -1 );
    }

    /**
     * Returns a list of buffers associated with the specified data stream.  The specified list will start tat the
     * buffer associated with the specified position and continue up to the currently acquired buffer.
     *
     * @param start the data stream position.
     *
     * @return the list of buffers if the specified position is contained within the current view.
     *
     * @consumer
     */
    public Iterable<ByteBuffer> list( long start )
    {
        checkArgument
        (
            start >= tailPosition.get(),
            "start position %s must be greater or equal to the buffer tail position %s",
            start,
            tailPosition.get()
        );

        final int startIndex = findStartBufferIndex( start );

        if( startIndex == -1 )
        {
            return( Collections.emptyList() );
        }

        final List<ByteBuffer> list = Lists.newArrayList();
        final ByteBuffer first = buffers[ startIndex ];

        // An uncommitted start buffer holds no readable data yet.
        if( lengths[ startIndex ] == 0 )
        {
            return( Collections.emptyList() );
        }

        // Setting the limit and position here changes the shared buffer, so the consumer reads
        // through these same objects rather than copies.
        first.limit( lengths[ startIndex ] );
        // Offset into the first buffer, e.g. a start of 70000 in a buffer at 65536 gives position
        // 4464.
        first.position( ( int ) ( start - positions[ startIndex ] ) );
        list.add( first );

        int index = nextIndex( startIndex );
        final int headIndex = this.headIndex.get();

        // A start inside the head buffer lists the head alone.
        if( startIndex == headIndex )
        {
            return( list );
        }

        while( index != headIndex )
        {
            final int length = lengths[ index ];
            // An uncommitted buffer ends the readable run; anything after it is not returned.
            if( length == 0 )
            {
                return( list );
            }
            final ByteBuffer buffer = buffers[ index ];

            buffer.limit( length );
            buffer.position( 0 );
            list.add( buffer );
            index = nextIndex( index );
        }

        final int length = lengths[ headIndex ];

        if( length == 0 )
        {
            return( list );
        }

        final ByteBuffer last = buffers[ headIndex ];

        last.limit( length );
        last.position( 0 );
        list.add( last );

        return( list );
    }

    /**
     * Writes a state dump to the trace log, if enabled.
     *
     * @any
     */
    void logDump()
    {
        if( !LOGGER.isTraceEnabled() )
        {
            return;
        }

        final StringBuilder s = new StringBuilder();

        final int bufferSize = buffers[ 0 ].capacity();
        final int head = headIndex.get();
        final int tail = tailIndex.get();

        final boolean empty = head == -1 || head == tail;
        // Counts slots from tail to head across the wrap, e.g. 8 buffers, tail 6, head 1 gives
        // 1+1+8-6 = 4.
        final int buffersUsed = empty ? 0 : head < tail ? head + 1 + buffers.length - tail : head - tail + 1;
        final long bufferSpaceUsed =
            empty ?
                0  : head < tail ?
                (Arrays.stream( lengths, 0, head + 1 ).sum() + Arrays.stream( lengths, tail, buffers.length ).sum())
                    : Arrays.stream( lengths, tail, head + 1 ).sum();

        final long bufferSpaceWasted;
        final long viewSize;

        // Wasted space is the unfilled room in the buffers in use.
        bufferSpaceWasted = bufferSize * buffersUsed - bufferSpaceUsed;
        viewSize = bufferSize * buffers.length;
        s.append
        (
            String.format
            (
                "State dump:%n    buffers=%d*%d(%d), used=%d, available=%d, head=%d,%d, tail=%d,%d, used=%d(%d%%), "
                    + "wasted=%d(%d%%)%n",
                buffers.length,
                bufferSize,
                viewSize,
                buffersUsed,
                semaphore.availablePermits(),
                head,
                headPosition.get(),
                tail,
                tailPosition.get(),
                bufferSpaceUsed,
                ( int ) ( 100.0 * bufferSpaceUsed / viewSize ),
                bufferSpaceWasted,
                ( int ) ( 100.0 * bufferSpaceWasted / viewSize )
            )
        );

        // list each buffer's position and length, laid out column by column.

        final int cols = 4;
        // Rounds up, e.g. 10 buffers in 4 columns needs 3 rows.
        final int rows = buffers.length / cols + ( buffers.length % cols == 0 ? 0 : 1 );

        final int bufWidth = Integer.toString( buffers.length ).length();
        final int posWidth = Long.toString( Arrays.stream( positions ).max().getAsLong() ).length();
        final int lenWidth = Integer.toString( Arrays.stream( lengths ).max().getAsInt() ).length();

        final String format = "%s%" + bufWidth + "d%s %" + posWidth + "d,%" + lenWidth + "d   ";

        for( int rx = 0; rx < rows; rx += 1 )
        {
            s.append( "   " );
            for( int cx = 0; cx < cols; cx += 1 )
            {
                // Column-major numbering: with 3 rows, row 0 shows buffers 0, 3, 6, 9.
                final int n = rx + rows * cx;

                if( n < buffers.length )
                {
                    s.append
                    (
                        String.format
                        (
                            format,
                            n == head ? "=>" : n == tail ? " >" : " [",
                            n,
                            n == tail ? "<=" : n == head ? "< " : "] ",
                            positions[ n ],
                            lengths[ n ]
                        )
                    );
                }
            }
            s.append( System.lineSeparator() );
        }

        final String msg = s.toString();

        // Comparing the hash rather than the text avoids keeping the previous dump; a rare
        // collision would only suppress one dump.
        if( msg.hashCode() != lastDumpHashCode )
        {
            LOGGER.trace( msg );
            lastDumpHashCode = msg.hashCode();
        }
        else
        {
            LOGGER.trace( "State unchanged since last dump" );
        }
    }
}
