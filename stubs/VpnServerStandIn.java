/*
 * STAND-IN for the VPN server, which is not part of this project. It speaks the client's side of
 * the tunnel, built on the project's own common classes: it takes the client's certificate, checks
 * it against its truststore and its dates, answers with its own, derives the shared key, then
 * relays the decrypted bytes to a target address and the target's answers back, encrypted.
 * Start: java -cp target/vpn-client.jar stubs/VpnServerStandIn.java stubs/vpn-server.properties
 */
package uz.yt.vpn.stub;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;

import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import uz.yt.vpn.common.ProxyClient;
import uz.yt.vpn.common.ProxyServer;
import uz.yt.vpn.common.codec.PackageCodec;
import uz.yt.vpn.common.dto.CertificatePackage;
import uz.yt.vpn.common.exception.ProviderException;
import uz.yt.vpn.common.factory.CrypterCodecFactory;
import uz.yt.vpn.common.provider.CryptApiProvider;

public class VpnServerStandIn extends ProxyServer {

    private static final Logger LOG = Logger.getLogger(VpnServerStandIn.class.getName());

    private final CryptApiProvider cap = new CryptApiProvider();

    public VpnServerStandIn(Properties settings) throws ProviderException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("listen.port"))),
                new InetSocketAddress[]{new InetSocketAddress(
                        settings.getProperty("target.address"), Integer.parseInt(settings.getProperty("target.port")))});
        cap.openKeystoreFile(settings.getProperty("keystore.path"),
                settings.getProperty("keystore.password"), settings.getProperty("keystore.alias"));
        cap.openTruststoreFile(settings.getProperty("truststore.path"), settings.getProperty("truststore.password"));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            settings.load(reader);
        }
        LOG.info("VPN server stand-in on port " + settings.getProperty("listen.port"));
        new VpnServerStandIn(settings).start();
    }

    @Override
    protected void buildPipeline(Channel ch) {
        // no reads until the target connection is up, so nothing is relayed to a missing channel
        ch.config().setAutoRead(false);
        ch.pipeline().addLast(new PackageCodec(), new ChannelHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                if (!(msg instanceof CertificatePackage)) {
                    LOG.warning("CertificatePackage expected");
                    ctx.close();
                    return;
                }
                X509Certificate client = cap.convert(((CertificatePackage) msg).getContent());
                Date now = new Date();
                if (!cap.isCertificateVerified(client) || now.before(client.getNotBefore()) || now.after(client.getNotAfter())) {
                    LOG.warning("client certificate refused: " + client.getSubjectX500Principal());
                    ctx.close();
                    return;
                }
                ctx.writeAndFlush(new CertificatePackage(cap.getCertificate().getEncoded()));
                byte[] key = cap.generateCommonSecretKey(cap.getPrivateKey(), client.getPublicKey());
                ctx.pipeline().replace(this, "crypter", new CrypterCodecFactory().createCrypterCodec(key));
            }
        });
    }

    @Override
    protected ProxyClient createProxyClient(Channel channel) {
        ProxyClient client = new ProxyClient(channel) {
            @Override
            protected void buildPipeline(Channel ch) {
            }
        };
        client.connect(connect[0]).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                client.setOutboundChannel(future.channel());
                channel.config().setAutoRead(true);
            } else {
                channel.close();
            }
        });
        return client;
    }
}
