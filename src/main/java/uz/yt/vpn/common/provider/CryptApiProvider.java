/*
 * Holds key material loaded once and serves the handshake: convert turns received bytes into a
 * certificate, isCertificateVerified looks for a trusted signer, and generateCommonSecretKey
 * combines this side's private key with the peer's public key. The getters return null until
 * openKeystoreFile succeeds, and isCertificateVerified needs openTruststoreFile to have run first.
 */
package uz.yt.vpn.common.provider;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import javax.crypto.KeyAgreement;

import uz.yt.vpn.common.exception.ProviderException;

/**
 * Holds this side's private key and certificate and the trusted certificates, all from PKCS12
 * files, and derives the key shared with the other side.
 */
public class CryptApiProvider {

    private PrivateKey privateKey;
    private X509Certificate certificate;
    private KeyStore truststore;

    public void openKeystoreFile(String path, String password, String alias) throws ProviderException {
        try {
            KeyStore keystore = load(path, password);
            // The store password also unlocks the key; a missing alias gives null, and an entry of
            // another type fails the cast and is reported as a keystore that cannot be opened.
            privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            certificate = (X509Certificate) keystore.getCertificate(alias);
        } catch (Exception e) {
            throw new ProviderException("Cannot open keystore " + path, e);
        }
        // Kept outside the try so this ProviderException is not caught and rewrapped as a keystore
        // that cannot be opened.
        if (privateKey == null || certificate == null) {
            throw new ProviderException("No key named " + alias + " in keystore " + path, null);
        }
    }

    public void openTruststoreFile(String path, String password) throws ProviderException {
        try {
            truststore = load(path, password);
        } catch (Exception e) {
            throw new ProviderException("Cannot open truststore " + path, e);
        }
    }

    private static KeyStore load(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The stream is closed even when a wrong password makes load throw.
        try (FileInputStream in = new FileInputStream(path)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    /**
     * Failures here and in {@link #generateCommonSecretKey} are the JDK's unchecked
     * {@link java.security.ProviderException}, the one the handshake handlers catch.
     */
    public X509Certificate convert(byte[] encoded) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            throw new java.security.ProviderException("Not a certificate", e);
        }
    }

    /**
     * True when the certificate is signed by a trusted certificate. Dates are not checked here.
     */
    public boolean isCertificateVerified(X509Certificate certificate) throws KeyStoreException {
        for (String alias : Collections.list(truststore.aliases())) {
            try {
                // A trusted entry that fails for any reason, including one with no certificate,
                // moves the loop on to the next; an empty truststore gives false.
                certificate.verify(truststore.getCertificate(alias).getPublicKey());
                return true;
            } catch (Exception notSignedByThis) {
                // try the next trusted certificate
            }
        }
        return false;
    }

    /**
     * Key agreement (ECDH for EC keys) hashed with SHA-256 into a 256-bit AES key; both ends get
     * the same bytes.
     */
    public byte[] generateCommonSecretKey(PrivateKey privateKey, PublicKey publicKey) {
        try {
            String algorithm = privateKey.getAlgorithm();
            // KeyAgreement knows EC keys as ECDH; other key algorithms are looked up under their
            // own name, and one with no KeyAgreement throws.
            KeyAgreement agreement = KeyAgreement.getInstance("EC".equals(algorithm) ? "ECDH" : algorithm);
            agreement.init(privateKey);
            agreement.doPhase(publicKey, true);
            // Hashing the raw secret gives a 32-byte key whatever the size of the curve.
            return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
        } catch (Exception e) {
            throw new java.security.ProviderException("Cannot agree on a key", e);
        }
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
