/*
 * Stand-in helper for the storage platform stub: writes the client's "./keystore" (the trust and
 * key store that com.jalvelio.shared.utils.KeyStoreUtils loads from the client's working
 * directory) so that it trusts the stand-in's self-signed certificate. The store password is taken
 * from the client's own KeyStoreUtils.decodeKey() at run time, so the client's classes must be on
 * the class path:
 *
 *   java -cp target/classes stubs/storage-platform/ClientKeystore.java \
 *        stubs/storage-platform/tls/server.crt <client working dir>/keystore
 *
 * An existing keystore is kept and the certificate is added (alias "storage-platform-stand-in").
 */
import com.jalvelio.shared.utils.KeyStoreUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class ClientKeystore {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: ClientKeystore <server.crt> <keystore to write>");
            System.exit(2);
        }
        Path crt = Path.of(args[0]);
        Path out = Path.of(args[1]);
        char[] password = KeyStoreUtils.decodeKey();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        if (Files.exists(out)) {
            try (InputStream in = new FileInputStream(out.toFile())) {
                ks.load(in, password);
            }
        } else {
            ks.load(null, password);
        }
        Certificate cert;
        try (InputStream in = new FileInputStream(crt.toFile())) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        ks.setCertificateEntry("storage-platform-stand-in", cert);
        try (OutputStream os = new FileOutputStream(out.toFile())) {
            ks.store(os, password);
        }
        System.out.println("trusted " + crt + " in " + out.toAbsolutePath());
    }
}
