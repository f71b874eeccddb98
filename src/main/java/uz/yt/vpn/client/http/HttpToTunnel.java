/*
 * Runs a local HTTP proxy that forwards each accepted connection through an encrypted tunnel to
 * one of the configured endpoints. Each inbound channel starts with auto-read off and gets an HTTP
 * server codec. For each one, a ProxyClient is created whose outbound pipeline frames packages,
 * runs the certificate handshake in ClientSessionHandler and then speaks HTTP. The handshake is
 * what turns inbound auto-read back on. Requests seen by interceptWrite get network-interface
 * headers, and their Host and Referer are pointed at the virtual host; responses whose Location
 * names the virtual host are pointed back at the local listen port.
 */
package uz.yt.vpn.client.http;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.handler.codec.TextHeaders;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpServerCodec;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.vpn.client.session.ClientSessionHandler;
import uz.yt.vpn.client.util.NetworkInfoUtil;
import uz.yt.vpn.common.ProxyClient;
import uz.yt.vpn.common.ProxyServer;
import uz.yt.vpn.common.codec.PackageCodec;
import uz.yt.vpn.common.exception.ProviderException;
import uz.yt.vpn.common.factory.CrypterCodecFactory;
import uz.yt.vpn.common.provider.CryptApiProvider;

public final class HttpToTunnel extends ProxyServer {

    private final static Logger LOG = Logger.getLogger(HttpToTunnel.class.getName());

    /**
     * Built once in the constructor and added to every intercepted request, so all requests carry
     * the same interface headers.
     */
    private final TextHeaders customTextHeaders;
    private final InetSocketAddress virtual;
    /**
     * One provider, with keystore and truststore already opened, is shared by every session
     * handler this server creates.
     */
    private final CryptApiProvider cap;

    /**
     * Index into connect of the endpoint used for new connections. It stays put while connects
     * succeed and advances with wraparound after each failure; with three endpoints it goes 0, 1,
     * 2, 0.
     */
    private int connectionIndex = 0;

    public HttpToTunnel(
            InetSocketAddress listen,
            InetSocketAddress[] connect,
            InetSocketAddress virtual,
            String keyStorePath,
            String keyStorePassword,
            String keyStoreAlias,
            String trustStorePath,
            String trustStorePassword) throws ProviderException {

        super(listen,connect);
        this.customTextHeaders = new DefaultHttpHeaders();
        this.virtual = virtual;

        // Headers are numbered from 0 in the order getInfo returns them: X-Network-Interface-0,
        // X-Network-Interface-1, and so on.
        int index = 0;

        for (String info : NetworkInfoUtil.getInfo()) {
            customTextHeaders.add("X-Network-Interface-" + index, info);
            index++;
        }

        // Both stores are opened in the constructor, before start can be called, so the provider
        // is ready when the first session handler uses it.
        cap = new CryptApiProvider();
        cap.openKeystoreFile(keyStorePath, keyStorePassword, keyStoreAlias);
        cap.openTruststoreFile(trustStorePath,trustStorePassword);
    }

    @Override
    protected void configure(ServerBootstrap bootstrap) {
        // Length of the queue of pending accepted connections.
        bootstrap.option(ChannelOption.SO_BACKLOG, 128);
    }

    @Override
    protected void buildPipeline(Channel ch) throws Exception {
        // The browser's request stays unread until the tunnel handshake finishes;
        // ClientSessionHandler re-enables reading through this channel's config.
        ch.config().setAutoRead(false);
        ch.pipeline().addLast(
                new HttpServerCodec()
        );
    }

    @Override
    protected ProxyClient createProxyClient(Channel channel) {
        final ProxyClient client = new ProxyClient(channel) {
            @Override
            protected void buildPipeline(Channel ch) throws Exception {
                // Outbound messages pass these handlers from last to first, so HTTP is encoded,
                // then encrypted once the session handler has replaced itself with the crypter,
                // then framed by PackageCodec next to the socket.
                ch.pipeline()
                        .addLast("package", new PackageCodec())
                        .addLast("session",new ClientSessionHandler(
                                inboundChannel.config(),
                                new CrypterCodecFactory(),
                                cap))
                        .addLast("http", new HttpClientCodec());

            }

            @Override
            protected void exception(Throwable cause) {
                // Both sides are closed so a failed tunnel does not leave the browser connection
                // open; outboundChannel is still null if the connect never completed.
                cause.printStackTrace();
                if (outboundChannel != null) {
                    outboundChannel.close();
                }
                inboundChannel.close();
            }

            @Override
            protected void interceptRead(ChannelHandlerContext ctx, Object msg) {
                if (msg instanceof HttpResponse) {
                    HttpResponse httpResponse = (HttpResponse) msg;
                    // getAndConvert returns null when there is no Location header, which skips the
                    // rewrite.
                    String location = httpResponse.headers().getAndConvert("Location");
                    if (location != null && virtual != null && !virtual.getHostString().isEmpty()) {
                        try {
                            // A malformed value makes URI.create throw, and a relative Location
                            // has a null host that fails the equals call; both are caught below
                            // and the header is left unchanged.
                            URI locationUri = URI.create(location);
                            // redirects to the virtual host are pointed back at the local listen port
                            if (locationUri.getHost().equals(virtual.getHostString())
                                    && ((locationUri.getPort() == -1 && virtual.getPort() == 80)
                                    || locationUri.getPort() == virtual.getPort())) {

                                URI rewrittenUri = new URI(
                                        locationUri.getScheme(),
                                        locationUri.getUserInfo(),
                                        virtual.getHostString(),
                                        listen.getPort(),
                                        locationUri.getPath(),
                                        locationUri.getQuery(),
                                        locationUri.getFragment()
                                );
                                httpResponse.headers().set("Location", rewrittenUri.toString());
                            }
                        } catch (Throwable t) {
                            // The response is still forwarded with its original Location.
                            LOG.log(Level.WARNING, "", t);
                        }
                    }
                }
            }
        };

        // On failure the inbound channel is closed, so this browser connection is dropped; only
        // later connections go to the next endpoint.
        client.connect(connect[connectionIndex])
                .addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            // The outbound channel is set only on success, so exception sees null
                            // until then.
                            client.setOutboundChannel(future.channel());
                        } else {
                            channel.close();
                            connectionIndex = (connectionIndex + 1) % connect.length;
                        }
                    }
                });

        return client;
    }

    @Override
    protected void interceptWrite(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;
            HttpHeaders headers = request.headers();
            // add, not set, so headers of the same name already in the request are kept alongside
            // the interface headers.
            headers.add(customTextHeaders);
            if (virtual != null && !virtual.getHostString().isEmpty()) {
                // Port 80 is left out of Host: virtual port 8443 gives "host:8443", while port 80
                // gives just "host".
                String host = virtual.getHostString() + (virtual.getPort() != 80 ? ":" + virtual.getPort() : "");
                headers.set("Host", host);
                String referer = headers.getAndConvert("Referer");
                if (referer != null) {
                    try {
                        URI refererUri = URI.create(referer);
                        URI rewrittenReferer = new URI(
                                refererUri.getScheme(),
                                refererUri.getUserInfo(),
                                virtual.getHostString(),
                                virtual.getPort() == 80 ? -1 : virtual.getPort(),
                                refererUri.getPath(),
                                refererUri.getQuery(),
                                refererUri.getFragment()
                        );
                        headers.set("Referer", rewrittenReferer.toString());
                    } catch (Throwable t) {
                        // The request is still forwarded with its original Referer.
                        LOG.log(Level.WARNING, "", t);
                    }
                }
            }
        }
    }
}
