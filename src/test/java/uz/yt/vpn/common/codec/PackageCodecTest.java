/*
 * Encodes a certificate frame and a data frame, then feeds their 17 bytes to a fresh codec in two
 * uneven pieces.
 */
package uz.yt.vpn.common.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

import uz.yt.vpn.common.dto.CertificatePackage;

public class PackageCodecTest {

    @Test
    public void framesComeBackWhenSplitOrMerged() {
        byte[] certificate = {1, 2, 3};
        byte[] data = {4, 5, 6, 7};
        EmbeddedChannel sender = new EmbeddedChannel(new PackageCodec());
        sender.writeOutbound(new CertificatePackage(certificate), Unpooled.wrappedBuffer(data));
        ByteBuf wire = Unpooled.wrappedBuffer(sender.<ByteBuf>readOutbound(), sender.<ByteBuf>readOutbound());

        EmbeddedChannel receiver = new EmbeddedChannel(new PackageCodec());
        // the first frame split in two, its end read together with the whole second frame
        receiver.writeInbound(wire.readBytes(3));
        // 3 bytes are fewer than the 5-byte header, so decode waits.
        assertNull(receiver.readInbound());
        // The remaining 14 bytes hold the rest of the 8-byte first frame and the whole 9-byte
        // second, giving both messages in order.
        receiver.writeInbound(wire.readBytes(wire.readableBytes()));

        assertArrayEquals(certificate, receiver.<CertificatePackage>readInbound().getContent());
        // ByteBuf equality compares readable bytes, so this checks the data's content.
        assertEquals(Unpooled.wrappedBuffer(data), receiver.readInbound());
        assertNull(receiver.readInbound());
    }
}
