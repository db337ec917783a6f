/*
 * Stand-in for the maker's crypto library (kz.peldarix.crypto.lib), which can't be had: GOST
 * R 34.10-2012 (256-bit) keys made in a Tumar CSP profile (the stand-in's, kz.gamma.*) and
 * signatures with them, through BouncyCastle. A signature is the BouncyCastle Signature
 * "GOST3411-2012-256WITHECGOST3410-2012-256" over the bytes; sign(long) signs the long's 8 bytes,
 * big-endian. It verifies with the public key of the certificate whose serial was given.
 */
package kz.peldarix.crypto.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Date;
import java.util.List;

import kz.gamma.tumarcsp.ProfileStore;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.crypto.lib.exception.CryptoException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Hex;

public class SignHelper {
    public static final String SIGN_ALGORITHM = "GOST3411-2012-256WITHECGOST3410-2012-256";
    public static final String CURVE = "Tc26-Gost-3410-12-256-paramSetA";

    private final PrivateKey key;

    /**
     * Takes the key of the profile's certificate with the given serial.
     */
    public SignHelper(String profile, String pass, String certSerial) throws CryptoException, IOException {
        for (StoreObjectParam obj : CertificateHelper.getStoreObjects(profile, pass.toCharArray())) {
            if (obj.getPrivateKey() != null && obj.getX509certificate() != null
                    && CertificateHelper.getStandardSerial(obj.getX509certificate()).equals(certSerial)) {
                key = obj.getPrivateKey();
                return;
            }
        }
        throw new CryptoException("No key for certificate " + certSerial + " in profile '" + profile + "'");
    }

    public byte[] sign(byte[] data) throws CryptoException {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM, ProfileStore.PROVIDER);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new CryptoException("Sign error", e);
        }
    }

    public byte[] sign(long value) throws CryptoException {
        return sign(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    /**
     * The key of a temporary (two-week) certificate. The open key returned is a PKCS#10 request
     * (DER) for the subject dn, signed by the new key, that asks for the key's usage period
     * (PrivateKeyUsagePeriod); the server issues the certificate for that period.
     */
    public static byte[] generateGostTwoWeekKeyPair(String dn, String profile, char[] pass) throws CryptoException, IOException {
        return generateKeyPair(dn, 14, profile, pass);
    }

    public static byte[] generateGOSTOneYearKeyPair(String dn, String profile, char[] pass) throws CryptoException, IOException {
        return generateKeyPair(dn, 365, profile, pass);
    }

    /**
     * Adds a new key, without a certificate yet, to the profile under the hex SHA-1 of its open
     * key (CertificateHelper.saveCertificate later joins the certificate to it).
     */
    private static byte[] generateKeyPair(String dn, int days, String profile, char[] pass) throws CryptoException, IOException {
        List<StoreObjectParam> objects = CertificateHelper.getStoreObjects(profile, pass);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ProfileStore.KEY_ALGORITHM, ProfileStore.PROVIDER);
            generator.initialize(new ECNamedCurveGenParameterSpec(CURVE));
            KeyPair pair = generator.generateKeyPair();
            String alias = Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(pair.getPublic().getEncoded()));
            objects.add(new StoreObjectParam(alias, pair.getPrivate(), pair.getPublic(), null));
            ProfileStore.write(ProfileStore.getFile(profile), pass, objects);
            long now = System.currentTimeMillis();
            ASN1EncodableVector period = new ASN1EncodableVector();
            period.add(new DERTaggedObject(false, 0, new DERGeneralizedTime(new Date(now))));
            period.add(new DERTaggedObject(false, 1, new DERGeneralizedTime(new Date(now + days * 24 * 3600 * 1000L))));
            Extensions extensions = new Extensions(new Extension(Extension.privateKeyUsagePeriod, false, new DERSequence(period).getEncoded()));
            return new JcaPKCS10CertificationRequestBuilder(new X500Name(dn), pair.getPublic())
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions)
                    .build(new JcaContentSignerBuilder(SIGN_ALGORITHM).setProvider(ProfileStore.PROVIDER).build(pair.getPrivate()))
                    .getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new CryptoException("Key generation error", e);
        }
    }
}
