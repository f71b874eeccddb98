/*
 * Performs the client side of a certificate handshake on the tunnel channel. When the channel
 * becomes active it sends the local certificate. The first message read must be the server's
 * CertificatePackage, which is checked against the truststore and its validity dates; a shared
 * secret key is then derived from the local private key and the server's public key. The handler
 * then replaces itself with a crypter codec built from that key and turns auto-read back on for
 * the inbound browser channel, so traffic flows only after the handshake.
 */
package uz.yt.vpn.client.session;

import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.security.ProviderException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.vpn.common.dto.CertificatePackage;
import uz.yt.vpn.common.factory.CrypterCodecFactory;
import uz.yt.vpn.common.provider.CryptApiProvider;

public class ClientSessionHandler extends ChannelHandlerAdapter {

    private final static Logger LOG = Logger.getLogger(ClientSessionHandler.class.getName());

    private final ChannelConfig inboundChannelConfig;
    private final CrypterCodecFactory codecFactory;
    private final CryptApiProvider cap;

    public ClientSessionHandler(ChannelConfig inboundChannelConfig, CrypterCodecFactory codecFactory, CryptApiProvider cap) {
        this.inboundChannelConfig = inboundChannelConfig;
        this.codecFactory = codecFactory;
        this.cap = cap;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Any other message type closes the tunnel channel and throws.
        if (msg instanceof CertificatePackage) {

            CertificatePackage certificatePackage = (CertificatePackage) msg;

            byte [] key;

            try {

                X509Certificate serverCertificate = cap.convert(certificatePackage.getContent());
                // These plain Exceptions are not caught by the ProviderException clause below, so
                // they propagate out of channelRead unchanged.
                if (!cap.isCertificateVerified(serverCertificate)) {
                    throw new Exception("ERROR ! INVALID CERTIFICATE");
                } else {
                    Date now = new Date();
                    // Strict before/after comparisons accept a certificate at exactly its
                    // notBefore or notAfter instant.
                    if (now.before(serverCertificate.getNotBefore())) {
                        LOG.log(Level.WARNING, "SERVER CERTIFICATE IS NOT YET VALID {0}",
                                serverCertificate.getSerialNumber().toString(16) + " - " + serverCertificate.getSubjectDN().getName());
                        throw new Exception("ERROR ! CERTIFICATE IS NOT YET VALID");
                    }
                    if (now.after(serverCertificate.getNotAfter())) {
                        LOG.log(Level.WARNING, "SERVER CERTIFICATE IS EXPIRED {0}",
                                serverCertificate.getSerialNumber().toString(16) + " - " + serverCertificate.getSubjectDN().getName());
                        throw new Exception("ERROR ! CERTIFICATE IS EXPIRED");
                    }
                    LOG.log(Level.INFO, "SERVER CERTIFICATE ACCEPTED {0}",
                            serverCertificate.getSerialNumber().toString(16) + " - " + serverCertificate.getSubjectDN().getName());

                    key = cap.generateCommonSecretKey(cap.getPrivateKey(),serverCertificate.getPublicKey());

                    LOG.log(Level.INFO, "COMMON SECRET KEY GENERATED {0}", ctx.channel().localAddress());
                }
            } catch (ProviderException e) {
                // The caught type is java.security.ProviderException from the imports; it is
                // wrapped with its cause.
                throw new Exception("ERROR ! ON EXCHANGING KEY",e);
            }

            // replace keeps the same pipeline position, between PackageCodec and HttpClientCodec,
            // and after it this handler receives no further messages.
            ctx.pipeline().replace(this,"crypter",codecFactory.createCrypterCodec(key));

            LOG.log(Level.INFO, "HANDSHAKE COMPLETE {0}", ctx.channel().localAddress());

            // Only now does the browser side start reading, so no request reaches the tunnel
            // before encryption is in place.
            inboundChannelConfig.setAutoRead(true);

        } else {
            ctx.channel().close();
            throw new Exception("ERROR ! CertificatePackage IS EXPECTED");
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // channelActive fires once the tunnel connection is up, so the client certificate is the
        // first thing sent on it.
        CertificatePackage certificatePackage = new CertificatePackage(cap.getCertificate().getEncoded());
        ctx.channel().writeAndFlush(certificatePackage);
        LOG.log(Level.INFO, "CLIENT CERTIFICATE SENT {0}", ctx.channel().localAddress());
    }
}
