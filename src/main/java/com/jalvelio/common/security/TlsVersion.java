package com.jalvelio.common.security;

/**
 * TLS protocol versions a user can pick for outgoing connections such as SMTP notifications. The
 * constant names are what settings and transfer models store; toString gives the JSSE protocol
 * name, which is what protocol lists like "mail.smtp.ssl.protocols" expect.
 */
public enum TlsVersion {
    /**
     * The JSSE name of TLS 1.0 is "TLSv1", without ".0".
     */
    TLS10("TLSv1"),
    TLS11("TLSv1.1"),
    TLS12("TLSv1.2"),
    TLS13("TLSv1.3");

    private final String protocolName;

    TlsVersion(String protocolName) {
        this.protocolName = protocolName;
    }

    /**
     * @return the JSSE protocol name, e.g. "TLSv1.2"
     */
    public String getProtocolName() {
        return protocolName;
    }

    /**
     * toString gives the protocol name, not the constant name, so valueOf(toString()) throws;
     * name() is what gets stored.
     */
    @Override
    public String toString() {
        return protocolName;
    }
}
