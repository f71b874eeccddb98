/*
 * Opens the outgoing connection for one proxied connection and copies every message the far end
 * sends back onto the inbound channel. Subclasses supply the outbound handlers in buildPipeline
 * and may look at each message in interceptRead before it is relayed. connect only returns a
 * future, and outboundChannel stays null until the caller passes the connected channel to
 * setOutboundChannel; ProxyServer reads that field directly. When the outbound side closes, the
 * inbound channel closes after its pending writes flush, and an outbound failure goes to
 * exception, which by default closes the inbound channel.
 */
package uz.yt.vpn.common;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;

/**
 * The outbound side of one proxied connection: every message read from the server passes
 * {@link #interceptRead} and is written back to the inbound channel.
 */
public abstract class ProxyClient {

    protected final Channel inboundChannel;
    protected Channel outboundChannel;

    public ProxyClient(Channel inbound) {
        this.inboundChannel = inbound;
    }

    /**
     * Connects on the inbound channel's event loop; the caller sets the outbound channel once the
     * future succeeds.
     */
    public ChannelFuture connect(InetSocketAddress address) {
        // Registering on the inbound channel's event loop keeps both channels of the pair on one
        // thread, so their handlers never run at the same time.
        return new Bootstrap()
                .group(inboundChannel.eventLoop())
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) throws Exception {
                        buildPipeline(ch);
                        // Relay goes last so it receives what the subclass's handlers have already
                        // decoded.
                        ch.pipeline().addLast(new Relay());
                    }
                })
                .connect(address);
    }

    public void setOutboundChannel(Channel outboundChannel) {
        this.outboundChannel = outboundChannel;
    }

    protected abstract void buildPipeline(Channel ch) throws Exception;

    protected void exception(Throwable cause) {
        inboundChannel.close();
    }

    protected void interceptRead(ChannelHandlerContext ctx, Object msg) {
    }

    /**
     * Closes the channel once what was written to it is flushed.
     */
    static void closeOnFlush(Channel channel) {
        if (channel.isActive()) {
            channel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private final class Relay extends ChannelHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            interceptRead(ctx, msg);
            inboundChannel.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            closeOnFlush(inboundChannel);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            exception(cause);
        }
    }
}
