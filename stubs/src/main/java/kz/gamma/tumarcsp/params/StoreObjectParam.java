/*
 * Stand-in for Tumar CSP's StoreObjectParam, which can't be had: one object of a profile, a key,
 * a certificate or both, under its alias. The public key is kept beside the private one so that a
 * certificate saved later finds its key.
 */
package kz.gamma.tumarcsp.params;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class StoreObjectParam {
    private String sn;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private X509Certificate x509certificate;

    public StoreObjectParam(String sn, PrivateKey privateKey, PublicKey publicKey, X509Certificate x509certificate) {
        this.sn = sn;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.x509certificate = x509certificate;
    }

    public String getSn() {
        return sn;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public X509Certificate getX509certificate() {
        return x509certificate;
    }
}
