package com.jalvelio.common.hash;

import com.google.common.io.BaseEncoding;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * <p>Immutable hash.</p>
 */
public class Hash {

    /**
     * Static instance for HashType.NONE.
     */
    public static final Hash NONE = new Hash( HashType.NONE, new byte[0], 0 );

    private final HashType type;
    private final byte[] data;
    private final int blockSize;

    /**
     * The array is kept without copying, so callers must not change it after construction.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    private Hash( HashType type, byte[] data, int blockSize ) {
        this.blockSize = blockSize;

        if ( type == null ) {
            throw new NullPointerException( "type" );
        }
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }

        this.type = type;
        this.data = data;
    }


    /**
     * Returns the hash type.
     *
     * @return hash type
     */
    public HashType getType() {
        return type;
    }


    /**
     * Returns the hash data.
     *
     * @return hash data
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public byte[] getData() {
        return data;
    }


    /**
     * Returns the size of the hash input block, in bytes (if applicable).
     *
     * @return block size
     */
    public int getBlockSize() {
        // Only compound hashes carry a meaningful block size; every other factory stores 0.
        if ( type != HashType.COMPOUND ) {
            throw new UnsupportedOperationException( "Block size not available for hash type " + type );
        }
        return blockSize;
    }


    /**
     * Returns a complete type identifier as a single byte.
     * <p>The upper nibble holds log2(blockSize) - 9 for compound hashes, the lower nibble the hash type.</p>
     *
     * @return type byte
     */
    public byte getTypeByte() {
        final byte blockSizeNibble;
        if ( type == HashType.COMPOUND ) {
            // Upper nibble is log2(blockSize) - 9, e.g. 4096 bytes gives 12 - 9 = 3, so 0x30 plus
            // the type value 4 gives 0x34.
            blockSizeNibble = (byte) ((int) (Math.log( blockSize ) / Math.log( 2 ) - 9) << 4);
        } else {
            blockSizeNibble = 0;
        }

        // Addition acts as a bitwise OR only while byteValue stays below 16.
        return (byte) (blockSizeNibble + type.byteValue);
    }


    @Override
    public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        final Hash that = (Hash) o;

        if ( type != that.type ) {
            return false;
        }
        // blockSize is not compared, so two compound hashes with equal data but different block
        // sizes are equal.
        if ( !Arrays.equals( data, that.data ) ) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Uses the same fields as equals, type and data, so equal hashes always share a hash code.
        result = 31 * result + Arrays.hashCode( data );
        return result;
    }


    @Override
    public String toString() {
        return "Hash{" +
            "type=" + type +
            ", data=" + BaseEncoding.base16().encode( data ) +
            '}';
    }


    /**
     * <p>Returns the NONE static instance of Hash.</p>
     *
     * @return none hash
     */
    public static Hash none() {
        return NONE;
    }


    /**
     * <p>Returns HashType.NONE hash for zero-length data.</p>
     *
     * @param data data (must not be null or not zero-length)
     * @return none hash
     * @throws IllegalArgumentException if data is not null but of non-zero length
     */
    public static Hash none( final byte[] data ) {
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }
        if ( data.length != 0 ) {
            throw new IllegalArgumentException( "data.length != 0" );
        }
        // Always returns the shared NONE instance, so an empty array is never wrapped.
        return NONE;
    }


    /**
     * <p>Returns HashType.MD5 hash for the provided data.</p>
     *
     * @param data data (must not be null or not correct length)
     * @return MD5 hash
     * @throws IllegalArgumentException if data is not of a valid length for the given hash type
     */
    public static Hash md5( final byte[] data ) {
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }
        if ( data.length != 16 ) {
            throw new IllegalArgumentException( "data.length != 16" );
        }
        return new Hash( HashType.MD5, data, 0 );
    }


    /**
     * <p>Returns HashType.SHA256 hash for the provided data.</p>
     *
     * @param data data (must not be null or not correct length)
     * @return SHA256 hash
     * @throws IllegalArgumentException if data is not of a valid length for the given hash type
     */
    public static Hash sha256( final byte[] data ) {
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }
        if ( data.length != 32 ) {
            throw new IllegalArgumentException( "data.length != 32" );
        }
        return new Hash( HashType.SHA256, data, 0 );
    }


    /**
     * <p>Returns HashType.COMPOUND hash for the provided data and block size.</p>
     *
     * @param data      data (must not be null or not correct length)
     * @param blockSize size of the hash input block, in bytes
     * @return compound hash
     * @throws IllegalArgumentException if data is not of a valid length for the given hash type
     */
    public static Hash compound( final byte[] data, final int blockSize ) {
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }
        // Compound data has the SHA-256 length of 32 bytes; blockSize is not checked here.
        if ( data.length != 32 ) {
            throw new IllegalArgumentException( "data.length != 32" );
        }
        return new Hash( HashType.COMPOUND, data, blockSize );
    }


    /**
     * <p>Returns HashType.EMBEDDED hash for the provided data.</p>
     *
     * @param data data to embed (must not be null).
     * @return embedded hash
     */
    public static Hash embedded( final byte[] data ) {
        if ( data == null ) {
            throw new NullPointerException( "data" );
        }
        // Any length is accepted, including zero.
        return new Hash( HashType.EMBEDDED, data, 0 );
    }
}
