/*
 * Stand-in for the maker's crypto library (kz.peldarix.crypto.lib), which can't be had:
 * certificates in Tumar CSP profiles (the stand-in's, kz.gamma.*), parsed by BouncyCastle.
 * A certificate's standard serial is its serial number in lower-case hex of even length.
 */
package kz.peldarix.crypto.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import kz.gamma.tumarcsp.LibraryWrapper;
import kz.gamma.tumarcsp.ProfileParams;
import kz.gamma.tumarcsp.ProfileStore;
import kz.gamma.tumarcsp.TumarCspFunctions;
import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.crypto.lib.exception.CryptoException;

public class CertificateHelper {

    /**
     * Makes the profile's store file <dir>/<profile>.bin (kept if it is there) and registers the
     * profile under that name.
     */
    public static String createProfile(String profile, String pass, String dir) throws CryptoException {
        String name = ProfileParams.getProfileName(profile.trim(), false);
        Number hProv = TumarCspFunctions.cpAcquireContext("", -268435456, LibraryWrapper.PV_TABLE);
        String result = TumarCspFunctions.cpCreateProfile(name, "file", name, pass, dir, "bin", 41029, 43578, hProv);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        if (!"OK".equals(result)) {
            throw new CryptoException("Profile '" + name + "' not created: " + result);
        }
        return "Profile '" + name + "' created in " + dir;
    }

    public static List<StoreObjectParam> getStoreObjects(String profile, char[] pass) throws CryptoException {
        try {
            return ProfileStore.read(profile, pass);
        } catch (Exception e) {
            throw new CryptoException("Can't read profile '" + profile + "'", e);
        }
    }

    public static X509Certificate createCertificate(byte[] der) throws CryptoException {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", ProfileStore.PROVIDER)
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CryptoException("Not a certificate", e);
        }
    }

    public static String getStandardSerial(X509Certificate cert) {
        String hex = cert.getSerialNumber().toString(16);
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /**
     * Puts the certificate under alias into the profile: beside the key it was issued for, or
     * alone when the profile has no such key.
     */
    public static void saveCertificate(byte[] der, String profile, char[] pass, String alias) throws IOException, CryptoException {
        X509Certificate cert = createCertificate(der);
        List<StoreObjectParam> objects = getStoreObjects(profile, pass);
        StoreObjectParam saved = new StoreObjectParam(alias, null, cert.getPublicKey(), cert);
        for (int i = 0; i < objects.size(); i++) {
            StoreObjectParam obj = objects.get(i);
            if (obj.getSn().equals(alias) || samePoint(obj, cert)) {
                saved = new StoreObjectParam(alias, obj.getPrivateKey(), obj.getPublicKey(), cert);
                objects.remove(i);
                break;
            }
        }
        objects.add(saved);
        try {
            ProfileStore.write(ProfileStore.getFile(profile), pass, objects);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Can't write profile '" + profile + "'", e);
        }
    }

    private static boolean samePoint(StoreObjectParam obj, X509Certificate cert) {
        return obj.getPrivateKey() != null && obj.getPublicKey() instanceof ECPublicKey
                && cert.getPublicKey() instanceof ECPublicKey
                && ((ECPublicKey) obj.getPublicKey()).getW().equals(((ECPublicKey) cert.getPublicKey()).getW());
    }
}
