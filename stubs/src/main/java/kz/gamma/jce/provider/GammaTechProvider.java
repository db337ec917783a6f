/*
 * Stand-in for Tumar CSP's JCE provider GammaTechProvider, which can't be had: provider "GAMMA"
 * with the KeyStore "GKS". Such a store is loaded from the text "profile://<name>" and the
 * profile's password; its aliases() yields the profile's objects (StoreObjectParam), as the
 * callers read them. The stand-in's stores are written through the crypto library
 * (kz.peldarix.crypto.lib), so the KeyStore itself is read-only.
 */
package kz.gamma.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import kz.gamma.tumarcsp.ProfileParams;
import kz.gamma.tumarcsp.ProfileStore;
import kz.gamma.tumarcsp.params.StoreObjectParam;

public class GammaTechProvider extends Provider {

    public GammaTechProvider() {
        super("GAMMA", "1.0", "Tumar CSP stand-in: key stores of profiles");
        put("KeyStore.GKS", ProfileKeyStore.class.getName());
    }

    public static class ProfileKeyStore extends KeyStoreSpi {
        private List<StoreObjectParam> objects = new ArrayList<StoreObjectParam>();

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            String ref = stream != null ? new String(stream.readAllBytes()) : "";
            if (!ref.startsWith(ProfileParams.PROFILE_PREFIX)) {
                throw new IOException("Not a profile: '" + ref + "'");
            }
            try {
                objects = ProfileStore.read(ref.substring(ProfileParams.PROFILE_PREFIX.length()), password);
            } catch (GeneralSecurityException e) {
                throw new IOException("Can't open the profile (wrong password?)", e);
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public Enumeration<String> engineAliases() {
            return (Enumeration) Collections.enumeration(objects);
        }

        private StoreObjectParam find(String alias) {
            for (StoreObjectParam obj : objects) {
                if (obj.getSn().equals(alias)) return obj;
            }
            return null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            StoreObjectParam obj = find(alias);
            return obj != null ? obj.getPrivateKey() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            StoreObjectParam obj = find(alias);
            return obj != null ? obj.getX509certificate() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert != null ? new Certificate[] {cert} : null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (StoreObjectParam obj : objects) {
                if (cert.equals(obj.getX509certificate())) return obj.getSn();
            }
            return null;
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return find(alias) != null;
        }

        @Override
        public int engineSize() {
            return objects.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineGetKey(alias, null) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineContainsAlias(alias) && !engineIsKeyEntry(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only");
        }
    }
}
