/*
 * Passes a frame on only once all its bytes have arrived, however the stream is cut into reads.
 */
package uz.yt.vpn.common.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

import uz.yt.vpn.common.dto.CertificatePackage;

/**
 * Frames what goes on the wire: a kind byte, an int length, then the bytes. A CertificatePackage
 * and a ByteBuf of tunnel data each make one frame, and each frame read gives the same back.
 */
public class PackageCodec extends ByteToMessageCodec<Object> {

    private static final byte CERTIFICATE = 1;
    private static final byte DATA = 2;
    private static final int HEADER_LENGTH = 5;

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) {
        boolean certificate = msg instanceof CertificatePackage;
        // Anything that is not a CertificatePackage is cast to ByteBuf; a certificate {1, 2, 3},
        // for example, is written as 1, 0, 0, 0, 3, 1, 2, 3.
        ByteBuf content = certificate
                ? Unpooled.wrappedBuffer(((CertificatePackage) msg).getContent())
                : (ByteBuf) msg;
        out.writeByte(certificate ? CERTIFICATE : DATA);
        out.writeInt(content.readableBytes());
        out.writeBytes(content);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // getInt peeks at the length without moving the reader index, so an incomplete frame stays
        // in the buffer to be tried again when more bytes come; the || tests the header size
        // first, so getInt never runs on fewer than 5 bytes.
        if (in.readableBytes() < HEADER_LENGTH || in.readableBytes() < HEADER_LENGTH + in.getInt(in.readerIndex() + 1)) {
            return;
        }
        byte kind = in.readByte();
        int length = in.readInt();
        if (kind == CERTIFICATE) {
            byte[] content = new byte[length];
            in.readBytes(content);
            out.add(new CertificatePackage(content));
        } else {
            out.add(in.readBytes(length));
        }
    }
}
