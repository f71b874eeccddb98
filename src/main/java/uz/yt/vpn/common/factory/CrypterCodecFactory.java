/*
 * Builds, from a shared key, a codec that turns each plaintext ByteBuf into one sealed message and
 * each sealed message back; all codecs of one factory draw their IVs from its single SecureRandom.
 */
package uz.yt.vpn.common.factory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageCodec;

import java.security.SecureRandom;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the handler that encrypts the tunnel once the key exchange is done.
 */
public class CrypterCodecFactory {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    /**
     * Encrypts each outbound ByteBuf with AES-GCM under the key, as a fresh random IV followed by
     * the ciphertext, and decrypts each inbound one; a message made under another key fails.
     */
    public ChannelHandler createCrypterCodec(byte[] key) {
        SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        return new MessageToMessageCodec<ByteBuf, ByteBuf>() {
            @Override
            protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
                // A new IV for every message, since AES-GCM must not reuse an IV under the same
                // key; each message grows by the 12-byte IV and a 16-byte tag, so 14 bytes become
                // 42.
                byte[] iv = new byte[IV_LENGTH];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, iv));
                out.add(Unpooled.wrappedBuffer(iv, cipher.doFinal(bytes(msg))));
            }

            @Override
            protected void decode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
                byte[] data = bytes(msg);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // Each inbound ByteBuf must be exactly one message with its IV first; a split,
                // merged or altered one fails the tag check with AEADBadTagException.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
                out.add(Unpooled.wrappedBuffer(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH)));
            }
        };
    }

    private static byte[] bytes(ByteBuf buf) {
        // Reads all readable bytes, moving the reader index to the end.
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }
}
