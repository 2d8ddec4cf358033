/*
 * Lists the supported hash kinds, each with a one-byte code and a MessageDigest algorithm name.
 * NONE and EMBEDDED have an empty name, and COMPOUND uses SHA-256 like SHA256.
 */
package com.jalvelio.common.hash;

/**
 * Supported hash types.
 */
public enum HashType {

    NONE( (byte) 0, "" ),
    MD5( (byte) 1, "MD5" ),
    SHA256( (byte) 2, "SHA-256" ),
    COMPOUND( (byte) 4, "SHA-256" ),
    EMBEDDED( (byte) 5, "" );

    /**
     * Hash.getTypeByte adds this code into the lower nibble of the type byte, so codes above 15
     * would spill into the block-size bits.
     */
    public final byte byteValue;

    // MessageDigest algorithm name
    public final String algorithm;


    HashType( byte byteValue, String algorithm ) {
        this.byteValue = byteValue;
        this.algorithm = algorithm;
    }
}
