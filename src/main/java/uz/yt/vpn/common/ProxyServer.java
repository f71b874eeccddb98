/*
 * Runs the accepting side of a proxy: each accepted channel gets the subclass's handlers, then a
 * Relay that sends its messages through a fresh ProxyClient from createProxyClient. start holds
 * the calling thread for the server's whole life and frees both event loop groups when it returns
 * or throws. The connect addresses are only kept for subclasses, which decide where each
 * ProxyClient goes.
 */
package uz.yt.vpn.common;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

/**
 * Listens on {@code listen} and hands each accepted connection to the {@link ProxyClient} that
 * {@link #createProxyClient} makes for it: every message read passes {@link #interceptWrite} and is
 * written to that client's outbound channel. When either side closes, so does the other.
 */
public abstract class ProxyServer {

    protected final InetSocketAddress listen;
    protected final InetSocketAddress[] connect;

    protected ProxyServer(InetSocketAddress listen, InetSocketAddress[] connect) {
        this.listen = listen;
        this.connect = connect;
    }

    /**
     * Called after the groups, channel type and child handler are set, so a subclass can add
     * options or replace any of them before the bind.
     */
    protected void configure(ServerBootstrap bootstrap) {
    }

    protected abstract void buildPipeline(Channel ch) throws Exception;

    protected abstract ProxyClient createProxyClient(Channel channel);

    protected void interceptWrite(ChannelHandlerContext ctx, Object msg) {
    }

    /**
     * Binds {@code listen} and blocks until the server channel closes.
     */
    public void start() throws InterruptedException {
        // One thread accepts; the worker group, at Netty's default size, serves the accepted
        // channels and, through ProxyClient.connect, their outbound channels too.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel ch) throws Exception {
                            buildPipeline(ch);
                            // createProxyClient runs while the channel is being set up, before any
                            // of its reads, so a subclass can start the outbound connect here.
                            ch.pipeline().addLast(new Relay(createProxyClient(ch)));
                        }
                    });
            configure(bootstrap);
            // The first sync throws if the address cannot be bound; the second waits until the
            // server channel closes.
            bootstrap.bind(listen).sync().channel().closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    private final class Relay extends ChannelHandlerAdapter {

        private final ProxyClient client;

        private Relay(ProxyClient client) {
            this.client = client;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            interceptWrite(ctx, msg);
            // outboundChannel must already be set when a message arrives, for example by keeping
            // the inbound channel's autoRead off until the connect succeeds.
            client.outboundChannel.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (client.outboundChannel != null) {
                ProxyClient.closeOnFlush(client.outboundChannel);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            cause.printStackTrace();
            ctx.close();
        }
    }
}
