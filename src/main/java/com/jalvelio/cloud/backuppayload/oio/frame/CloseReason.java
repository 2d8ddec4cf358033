/*
 * Lists the reasons a framed stream can end, each tied to the int code that FramedOutputStream
 * writes into a close frame.
 */
package com.jalvelio.cloud.backuppayload.oio.frame;

public enum CloseReason
{
    END_OF_STREAM(Numeric.END_OF_STREAM),
    FRAMING_ERROR(Numeric.FRAMING_ERROR),
    DATA_ERROR(Numeric.DATA_ERROR),
    RECEIVED_BAD_FRAMING(Numeric.RECEIVED_BAD_FRAMING),
    PREMATURE_END_OF_STREAM(Numeric.PREMATURE_END_OF_STREAM);

    public static class Numeric
    {
        public static final int END_OF_STREAM = 0;
        public static final int FRAMING_ERROR = 1;
        public static final int DATA_ERROR = 2;
        /**
         * These two codes sit at the top of the int range and fromCode does not map them, so they
         * only name conditions FramedInputStream detects itself; a close frame carrying either is
         * reported as an invalid reason.
         */
        public static final int RECEIVED_BAD_FRAMING = Integer.MAX_VALUE;
        public static final int PREMATURE_END_OF_STREAM = Integer.MAX_VALUE - 1;

        private Numeric()
        {
        }
    }

    private final int code;

    CloseReason(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Maps only the codes 0, 1 and 2; any other value, such as 7, throws IllegalArgumentException,
     * which FramedInputStream turns into RECEIVED_BAD_FRAMING.
     */
    public static CloseReason fromCode(int code)
    {
        switch (code) {
            case Numeric.END_OF_STREAM:
                return END_OF_STREAM;
            case Numeric.FRAMING_ERROR:
                return FRAMING_ERROR;
            case Numeric.DATA_ERROR:
                return DATA_ERROR;
        }
        throw new IllegalArgumentException("Unknown close reason code " + code);
    }
}
