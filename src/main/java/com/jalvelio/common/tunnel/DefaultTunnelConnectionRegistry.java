package com.jalvelio.common.tunnel;

import com.google.common.base.Preconditions;

import java.nio.channels.Channel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The one registry of the application: the tunnel registers through {@link Registrar}, the web
 * server asks {@link #isTunnelConnection(int)}.
 */
@Component
public class DefaultTunnelConnectionRegistry implements TunnelConnectionRegistry, TunnelConnectionRegistry.Registrar {

    /**
     * Keyed by channel so unregister needs no port; two channels may hold the same port.
     */
    private final Map<Channel, Integer> portsByChannel = new ConcurrentHashMap<>();

    @Override
    public void register(Channel channel, int localPort) {
        Preconditions.checkNotNull(channel, "channel");
        // Ports are limited to 1 to 65535.
        Preconditions.checkArgument(localPort > 0 && localPort <= 0xFFFF, "invalid port %s", localPort);
        portsByChannel.put(channel, localPort);
    }

    @Override
    public void unregister(Channel channel) {
        // A null channel is ignored, since ConcurrentHashMap.remove throws on a null key.
        if (channel != null) {
            portsByChannel.remove(channel);
        }
    }

    @Override
    public boolean isTunnelConnection(int remotePort) {
        // containsValue scans every entry, so the cost grows with the number of open tunnel
        // connections.
        return portsByChannel.containsValue(remotePort);
    }
}
