/*
 * Decides whether a TLS peer is accepted for a hostname by first checking whether its certificate
 * chain leads to one of two certificate-authority keys loaded from the local keystore, and
 * otherwise deferring to a wrapped verifier. The keys are read once in create and held as final
 * fields, so the keystore must already be readable when the verifier is built. During verify, the
 * peer's X.509 chain is walked from the first certificate; a match to either key accepts the
 * connection without a hostname check.
 */
package com.jalvelio.shared.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public class Attix5HostnameVerifier implements HostnameVerifier {

    public static final String PRODUCTION_CERTIFICATE_KEY = "attix5cacert";
    public static final String TRIAL_CERTIFICATE_KEY = "attix5trialcacert";

    private final PublicKey rootCertificateAuthorityPublicKey;
    private final PublicKey trialCertificateAuthorityPublicKey;

    private final HostnameVerifier defaultVerifier;

    /**
     * Either alias may be absent from the keystore, in which case its key is kept as null and that
     * authority can never match; a keystore that cannot be loaded makes this method throw instead.
     */
    public static Attix5HostnameVerifier create(HostnameVerifier defaultVerifier) throws KeyStoreException {

        final var keyStore = KeyStoreUtils.initKeyStore();
        final var rootPublicKey = loadCertificatePublicKey(keyStore, PRODUCTION_CERTIFICATE_KEY);
        final var trialPublicKey = loadCertificatePublicKey(keyStore, TRIAL_CERTIFICATE_KEY);

        return new Attix5HostnameVerifier(rootPublicKey, trialPublicKey, defaultVerifier);
    }

    private static PublicKey loadCertificatePublicKey(KeyStore keyStore, String key) throws KeyStoreException {
        final var certificate = keyStore.getCertificate(key);
        if (certificate == null) {
            return null;
        }
        return certificate.getPublicKey();
    }

    private Attix5HostnameVerifier(PublicKey rootCertificateAuthorityPublicKey, PublicKey trialCertificateAuthorityPublicKey, HostnameVerifier defaultVerifier) {
        this.rootCertificateAuthorityPublicKey = rootCertificateAuthorityPublicKey;
        this.trialCertificateAuthorityPublicKey = trialCertificateAuthorityPublicKey;
        this.defaultVerifier = defaultVerifier;
    }

    /**
     * A null key is treated as "not signed" rather than passed to verify, and any verification
     * failure is reported as false, never thrown.
     */
    private boolean isSignedBy(X509Certificate cert, PublicKey publicKey) {
        if (publicKey == null) {
            return false;
        }
        try {
            cert.verify(publicKey);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Each certificate is tried against both authority keys; if neither matches, it must be signed
     * by the next certificate's key for the walk to go on. For example, with a chain of leaf and
     * intermediate, where the leaf fails both keys but is signed by the intermediate, the
     * intermediate is checked next and accepted if the production or trial key verifies it.
     */
    private boolean isFromJalvelio(SSLSession session) {
        final var chain = getPeerCertificate(session).toArray(X509Certificate[]::new);
        for (int i = 0; i < chain.length; i++) {
            if (isSignedBy(chain[i], rootCertificateAuthorityPublicKey) || isSignedBy(chain[i], trialCertificateAuthorityPublicKey)) {
                return true;
            }
            // Stops at the last certificate, or at any break in the signing chain, so an unlinked
            // certificate further down cannot cause acceptance.
            if (i + 1 >= chain.length || !isSignedBy(chain[i], chain[i + 1].getPublicKey())) {
                return false;
            }
        }
        return false;
    }

    private Stream<X509Certificate> getPeerCertificate(SSLSession sslSession) {
        try {
            return Arrays.stream(sslSession.getPeerCertificates())
                    .filter(Objects::nonNull)
                    .filter(X509Certificate.class::isInstance)
                    .map(X509Certificate.class::cast);
        } catch (SSLPeerUnverifiedException e) {
            // An unverified peer yields an empty chain, so the loop does not run and the decision
            // falls to the default verifier.
            return Stream.of();
        }
    }


    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (isFromJalvelio(session)) {
            return true;
        }

        // Only reached when the chain does not lead to either authority key, so the hostname check
        // applies to every other server.
        return defaultVerifier.verify(hostname, session);
    }
}
