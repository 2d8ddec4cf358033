/*
 * Lists the four frame kinds together with the single type byte that opens each frame on the wire;
 * fromType maps a byte read back to its kind.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

public enum FrameType
{
    DATA(Numeric.DATA),
    PING(Numeric.PING),
    PONG(Numeric.PONG),
    CLOSE(Numeric.CLOSE);

    public static class Numeric
    {
        public static final byte DATA = 0x00;
        public static final byte PING = 0x01;
        public static final byte PONG = 0x02;
        public static final byte CLOSE = 0x03;

        private Numeric()
        {
        }
    }

    private final byte type;

    FrameType(byte type)
    {
        this.type = type;
    }

    public byte getType()
    {
        return type;
    }

    public static FrameType fromType(byte type)
    {
        switch (type) {
            case Numeric.DATA:
                return DATA;
            case Numeric.PING:
                return PING;
            case Numeric.PONG:
                return PONG;
            case Numeric.CLOSE:
                return CLOSE;
        }
        // Masking with 0xFF reports the byte as unsigned, so a byte of -1 shows up as 255 in the
        // message.
        throw new IllegalArgumentException("Unknown frame type " + (type & 0xFF));
    }
}
