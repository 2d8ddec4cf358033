/*
 * Byte constants and character-class tests for the HTTP message grammar, used by the header
 * parser.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

class HttpParseUtil {

    static final byte CR = 0x0D;
    static final byte LF = 0x0A;
    static final byte COLON = 0x3A;
    static final byte HTAB = 0x09;
    static final byte SP = 0x20;
    static final byte DQUOTE = 0x22;

    /**
     * Also accepts 0x20, so a space inside a header value passes validation.
     */
    static boolean isVCHAR(byte b) { return b>=0x20 && b<=0x7E; }
    /**
     * Java bytes are signed, so 0x80 to 0xFF arrive as negative values, and b<0 selects exactly
     * that range.
     */
    static boolean isObsText(byte b) { return b<0;}
    static boolean isAlpha(byte b) {return (b>=0x61 && b<=0x7A) || (b>=0x41 && b<=0x5A);}
    static boolean isDigit(byte b) {return (b>=0x30 && b<=0x39);}
    static boolean isOWS(byte b) {return b==SP || b==HTAB;}
    /**
     * Token characters: ASCII letters, digits and the listed punctuation symbols.
     */
    static boolean isTChar(byte b) {return isAlpha(b) || isDigit(b) || b==0x2D || b==0x2E || b==0x5F || b==0x7E || b==0x21 || b==0x23 || b==0x24 || b==0x25 || b==0x26 || b==0x27 || b==0x2A || b==0x2B || b==0x5E || b==0x60 || b==0x7C;}
    static boolean isQDText(byte b) {return b==SP || b==HTAB || b==0x21 || (b>=0x23 && b<=0x5E) || (b>=0x5D && b<0x7E) || isObsText(b);}
    static boolean isCText(byte b) {return b==SP || b==HTAB || (b>=0x21 && b<=0x27) || (b>=0x2A && b<=0x5B) || (b>=0x5D && b<0x7E) || isObsText(b);}
    static boolean isQuotedPair(byte b1, byte b2) {return b1==0x5C && (b2==SP || b2==HTAB || isVCHAR(b2) || isObsText(b2));}

}
