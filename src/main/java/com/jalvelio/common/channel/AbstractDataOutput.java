/*
 * Encodes the big-endian layout read by AbstractDataInput. Every multi-byte value goes through
 * writeData(data, offset, length), and single bytes go through writeInt8; subclasses implement
 * both. Fixed-width values are staged in one shared 8-byte buffer before they are written.
 * Length-prefixed arrays and strings are checked against the 16-bit limit before any of their
 * bytes are emitted.
 */
package com.jalvelio.common.channel;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class AbstractDataOutput implements DataOutput
{
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    private final byte[] primitiveBuffer = new byte[8];

    @Override
    abstract public void writeData(byte[] data, int offset, int length) throws IOException;

    @Override
    public void writeInt16(short v) throws IOException
    {
        // High byte first: 0x1234 becomes 0x12, 0x34.
        primitiveBuffer[0] = (byte) (v >>> 8 & 0xFF);
        primitiveBuffer[1] = (byte) (v >>> 0 & 0xFF);
        writeData(primitiveBuffer, 2);
    }

    @Override
    public void writeUnsignedInt16(int v) throws IOException
    {
        // Accepts 0..65535 (Character.MAX_VALUE is the largest unsigned 16-bit value); anything
        // else fails with IllegalStateException before writing.
        checkState((v >= 0 && v <= Character.MAX_VALUE), "unsigned short value out of bounds");
        primitiveBuffer[0] = (byte) (v >>> 8 & 0xFF);
        primitiveBuffer[1] = (byte) (v >>> 0 & 0xFF);
        writeData(primitiveBuffer, 2);
    }

    @Override
    public void writeInt32(int v) throws IOException
    {
        primitiveBuffer[0] = (byte) (v >>> 24 & 0xFF);
        primitiveBuffer[1] = (byte) (v >>> 16 & 0xFF);
        primitiveBuffer[2] = (byte) (v >>> 8 & 0xFF);
        primitiveBuffer[3] = (byte) (v >>> 0 & 0xFF);
        writeData(primitiveBuffer, 4);
    }

    @Override
    public void writeInt64(long v) throws IOException
    {
        // No masks are needed: the byte cast keeps only the low 8 bits of each shifted value.
        primitiveBuffer[0] = (byte) (v >>> 56);
        primitiveBuffer[1] = (byte) (v >>> 48);
        primitiveBuffer[2] = (byte) (v >>> 40);
        primitiveBuffer[3] = (byte) (v >>> 32);
        primitiveBuffer[4] = (byte) (v >>> 24);
        primitiveBuffer[5] = (byte) (v >>> 16);
        primitiveBuffer[6] = (byte) (v >>> 8);
        primitiveBuffer[7] = (byte) (v >>> 0);
        writeData(primitiveBuffer, 8);
    }

    @Override
    public void writeBoolean(boolean b) throws IOException
    {
        // Written as 1 or 0; readBoolean treats only 1 as true.
        writeInt8(b ? (byte)1 : (byte)0);
    }

    @Override
    public void writeUuid(UUID id) throws IOException 
    {
        writeInt64(id.getMostSignificantBits());
        writeInt64(id.getLeastSignificantBits());
    }    
    
    @Override
    public void writeByteArray(byte[] array) throws IOException
    {
        // The limit is 32767 because the length prefix is a signed short; longer data needs
        // writeLargeByteArray.
        checkArgument(array.length <= Short.MAX_VALUE, "byte array length %s must be less of equal to %s", array.length, Short.MAX_VALUE);
        
        writeInt16((short)array.length);
        writeData(array, array.length);
    }

    @Override
    public void writeLargeByteArray(byte[] array) throws IOException
    {
        // No length check: the 32-bit prefix covers any Java array length.
        writeInt32(array.length);
        writeData(array, array.length);
    }
    
    @Override
    public void writeString(String v) throws IOException
    {
        // UTF-8 encoding happens first, so the 32767 limit applies to encoded bytes. E.g. 20000
        // two-byte characters encode to 40000 bytes and are rejected.
        writeByteArray(v.getBytes(CHARSET));
    }

    @Override
    public void writeStringArray(String[] stringArray) throws IOException
    {
        // Only the count is checked here, and each string is checked when it is written, so a
        // failure midway leaves the count and the earlier strings already written.
        checkArgument(stringArray.length <= Short.MAX_VALUE, "string array length %s must be <= %s", stringArray.length, Short.MAX_VALUE);
        
        writeInt16((short) stringArray.length);
        for (String s : stringArray)
        {
            writeString(s);
        }
    }

    @Override
    public void writeHashType(HashType type) throws IOException
    {
        // Writes only the type tag, with no hash data, using the same low-nibble codes readHash
        // switches on.
        switch (type)
        {
        case NONE:
            writeInt8((byte) 0x0);
            break;
        case MD5:
            writeInt8((byte) 0x1);
            break;
        case SHA256:
            writeInt8((byte) 0x2);
            break;
        case EMBEDDED:
            writeInt8((byte) 0x5);
            break;
        default:
            throw new IllegalStateException("unknown hash type: " + type);
        }
    }

    @Override
    public void writeThumbprint(Thumbprint thumbprint) throws IOException
    {
        writeInt64(thumbprint.getSize());
        Hash hash = thumbprint.getHash();
        // NONE writes a single zero tag; the other kinds write the type byte supplied by the hash,
        // then its raw data.
        switch (hash.getType())
        {
        case NONE:
            writeInt8((byte) 0x0);
            break;
        case MD5:
        case SHA256:
        case COMPOUND:
            writeInt8(hash.getTypeByte());
            writeData(hash.getData(), hash.getData().length);
            break;
        case EMBEDDED:
            writeInt8(hash.getTypeByte());
            // The reader takes the embedded data length from the thumbprint size, so the two must
            // match or the stream is misread. A mismatch fails before the data is written,
            // although the size and tag are already out.
            checkState(hash.getData().length == thumbprint.getSize(), "embedded hash data size and thumbprint size mismatch");
            writeData(hash.getData(), hash.getData().length);
            break;
        default:
            throw new IllegalStateException("unknown hash type: " + hash.getType());
        }
    }

    @Override
    public void writeData(byte[] data) throws IOException
    {
        // The shorter overloads delegate to the three-argument writeData, starting at offset 0.
        writeData(data, 0, data.length);
    }

    @Override
    public void writeData(byte[] data, int length) throws IOException
    {
        writeData(data, 0, length);
    }
}
