package com.jalvelio.common.tunnel;

import java.nio.channels.Channel;

/**
 * Knows which connections to the local web server were opened by the platform tunnel, by the
 * local port of the tunnel's socket. The web server sees that port as the remote port of the
 * request, so it can tell tunnelled requests from local ones.
 */
public interface TunnelConnectionRegistry {

    /**
     * @param remotePort the remote port of a connection accepted by the local web server
     * @return true if that connection was opened by the platform tunnel
     */
    boolean isTunnelConnection(int remotePort);

    /**
     * The side of the registry the tunnel uses to record its connections.
     */
    interface Registrar {
        /**
         * Records a connection the tunnel opened to the local web server.
         *
         * @param channel   the tunnel's channel
         * @param localPort the local port of that channel
         */
        void register(Channel channel, int localPort);

        /**
         * Forgets a connection; does nothing for a channel that is not registered.
         */
        void unregister(Channel channel);
    }
}
