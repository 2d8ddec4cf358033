/*
 * Proxy settings built from a view of decrypted credentials. The constructor turns that view into
 * the base class's AuthenticationModel and passes every other argument to the parent unchanged.
 */
package com.jalvelio.dto.proxy;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;

import java.util.List;
import java.util.Optional;

public class HttpProxyTransferModel extends ProxyTransferModel {
  public HttpProxyTransferModel(
      boolean enabled,
      Optional<Protocol> protocol,
      String hostname,
      Optional<Integer> port,
      boolean authenticated,
      Optional<DecryptedAuthenticationModel> decryptedAuthenticationModel,
      List<String> bypassList
  ) {
    // An empty decryptedAuthenticationModel stays empty. Otherwise the builder copies the
    // decryption-error flag and the credentials, using null when the view holds none.
    super(enabled, protocol, hostname, port, authenticated, decryptedAuthenticationModel.map(
        decrypted ->
            new AuthenticationModel.Builder()
                .decryptionError(decrypted.hasDecryptionError())
                .credentials(decrypted.credentials().orElse(null))
                .build()
    ), bypassList);
  }

  public interface DecryptedAuthenticationModel {
    Optional<CredentialsModel> credentials();

    boolean hasDecryptionError();
  }
}
