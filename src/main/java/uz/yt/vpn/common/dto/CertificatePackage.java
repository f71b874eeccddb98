/*
 * Carries a certificate's bytes through the pipeline so PackageCodec can frame them apart from
 * tunnel data; the array is kept as given.
 */
package uz.yt.vpn.common.dto;

/**
 * The encoded bytes of a certificate, the first message each side of the tunnel sends.
 */
public class CertificatePackage {

    private final byte[] content;

    public CertificatePackage(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
