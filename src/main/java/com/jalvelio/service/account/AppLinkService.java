/*
 * Builds HTTPS links to the account's app endpoints from the current connection settings and can
 * render one of them as a PNG QR code. Each link method fetches the settings from the manager,
 * starts from getBaseUri (scheme https, with host and port taken from the public access URL or the
 * account server), adds a path and query templates, then expands the placeholders and encodes the
 * result. generate calls getLink and encodes that text with ZXing.
 */
package com.jalvelio.service.account;

import com.google.common.collect.ImmutableMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class AppLinkService {
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public AppLinkService(AccountSettingsManager accountSettingsManager) {
        this.accountSettingsManager = accountSettingsManager;
    }

    /**
     * The placeholders are filled from the map before encode runs. Characters in the account id or
     * store id that a query may not hold are therefore percent-encoded instead of breaking the
     * URI.
     */
    public String getStoreLink(String storeId) throws AccountRequiredException {
        ConnectionSettings info = accountSettingsManager.getConnectionSettings();

        return getBaseUri(info)
                .path("/api/agents/app")
                .query("account={accountId}")
                .query("store={store}")
                .buildAndExpand(ImmutableMap.of("accountId", info.getAccountId(), "store", storeId))
                .encode()
                .toUriString();
    }

    /**
     * The account id goes into the path, while the account name and group name go into the query.
     */
    public String getLink() throws AccountRequiredException {
        ConnectionSettings info = accountSettingsManager.getConnectionSettings();

        return getBaseUri(info)
                .path("/agents/app/{accountId}")
                .query("n={accountName}")
                .query("g={groupName}")
                .buildAndExpand(ImmutableMap.of(
                        "accountId", info.getAccountId(),
                        "accountName", info.getAccountName(),
                        "groupName", info.getGroupName()
                ))
                .encode()
                .toUriString();
    }

    /**
     * width and height are the requested image size in pixels. The PNG is built fully in memory
     * and returned as bytes, and a WriterException from encoding reaches the caller.
     */
    public byte[] generate(int width, int height) throws AccountRequiredException, IOException, WriterException {
        String link = getLink();
        try (final ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            final QRCodeWriter qrCodeWriter = new QRCodeWriter();
            final BitMatrix bitMatrix = qrCodeWriter.encode(link, BarcodeFormat.QR_CODE, width, height);
            MatrixToImageWriter.writeToStream(bitMatrix, "PNG", outputStream);
            return outputStream.toByteArray();
        }
    }

    private UriComponentsBuilder getBaseUri(ConnectionSettings info) {
        final String server = info.getPublicAccessUrl()
                .map(s -> s.replace("https://", "").replace("/", ""))
                .orElse(info.getAccountServer());
        // The first colon splits host from port. For example, "srv:8443" gives host "srv" and port
        // "8443". With no colon, the port defaults to 443, the usual HTTPS port.
        final int index = server.indexOf(':');
        final String host;
        final String port;
        if (index >= 0) {
            host = server.substring(0, index);
            port = server.substring(index + 1);
        } else {
            host = server;
            port = "443";
        }
        return UriComponentsBuilder.newInstance()
                .scheme("https")
                .host(host)
                .port(port);
    }
}
