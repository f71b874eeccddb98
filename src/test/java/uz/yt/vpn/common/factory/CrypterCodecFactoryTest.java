/*
 * Checks that a message sealed by one codec opens in another codec built from the same key bytes,
 * and fails under a different key.
 */
package uz.yt.vpn.common.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class CrypterCodecFactoryTest {

    private final CrypterCodecFactory factory = new CrypterCodecFactory();
    private final byte[] key = new byte[32];

    private ByteBuf encrypt(String text) {
        // A new channel per call; the two encryptions below differ only by their random IVs.
        EmbeddedChannel channel = new EmbeddedChannel(factory.createCrypterCodec(key));
        channel.writeOutbound(Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
        return channel.readOutbound();
    }

    @Test
    public void roundTripUnderTheSameKey() {
        ByteBuf first = encrypt("GET / HTTP/1.1");
        assertNotEquals("a fresh IV with each message", first, encrypt("GET / HTTP/1.1"));

        // clone gives the receiver an equal key in a separate array.
        EmbeddedChannel receiver = new EmbeddedChannel(factory.createCrypterCodec(key.clone()));
        receiver.writeInbound(first);
        assertEquals("GET / HTTP/1.1", receiver.<ByteBuf>readInbound().toString(StandardCharsets.UTF_8));
    }

    @Test
    public void messageUnderAnotherKeyFails() {
        byte[] otherKey = new byte[32];
        // The keys differ in one byte, enough to fail the tag check.
        otherKey[0] = 1;
        EmbeddedChannel receiver = new EmbeddedChannel(factory.createCrypterCodec(otherKey));
        try {
            receiver.writeInbound(encrypt("GET / HTTP/1.1"));
            fail("decrypted under another key");
        } catch (Exception e) {
            // The codec wraps the cipher's failure in a DecoderException, so the GCM tag failure
            // is its cause.
            assertEquals(AEADBadTagException.class, e.getCause().getClass());
        }
    }
}
