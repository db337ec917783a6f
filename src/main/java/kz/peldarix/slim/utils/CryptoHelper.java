package kz.peldarix.slim.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import kz.gamma.tumarcsp.params.StoreObjectParam;
import kz.peldarix.certTool.TumarProfile;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;
import kz.peldarix.crypto.lib.exception.CryptoException;
import kz.peldarix.slim.core.connector.ConnectorException;

/**
 * Crypto work shared by the terminal and the certificate manager: the TLS socket factory, the
 * sign helper of a key profile, and the checks of a profile and of its certificate's expiry.
 */
public class CryptoHelper {
    public static final long MILIS_IN_DAY = 24*60*60*1000L;
    /** The expiry warning shows from this many days before the certificate expires. */
    public static final int INFORM_BEFORE_DAYS = 14;

    private static TumarProfile signProfile;
    private static SignHelper signHelper;

    /**
     * A TLS socket factory that trusts the servers whose certificates are in the trust store.
     */
    public static SSLSocketFactory createSSLSocketFactory(String truststorePath, String password) throws IOException {
        try (InputStream in = new FileInputStream(truststorePath)) {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            trustStore.load(in, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("Trust store " + truststorePath + " can't be used", e);
        }
    }

    /**
     * Returns null while no profile is given. The helper is built once per profile.
     */
    public static SignHelper getSignHelper(TumarProfile profile) throws CryptoException, IOException {
        if (profile != null && (signHelper == null || signProfile != profile)) {
            signHelper = new SignHelper(profile.getProfile(), profile.getPass(), profile.getActiveCertSn());
            signProfile = profile;
        }
        return profile != null ? signHelper : null;
    }

    /**
     * Throws unless the profile opens with its password and holds the certificate of its active
     * serial. A null profile passes only when nullAllowed.
     */
    public static void checkProfile(TumarProfile profile, boolean nullAllowed) throws ConnectorException {
        if (profile == null && nullAllowed) {
            return;
        }
        if (profile == null || profile.getActiveCertSn() == null) {
            throw new ConnectorException("No key profile or certificate serial", "Не выбран ключ ЭЦП!");
        }
        try {
            for (StoreObjectParam p : CertificateHelper.getStoreObjects(profile.getProfile(), profile.getPass().toCharArray())) {
                X509Certificate cert = p.getX509certificate();
                if (cert != null && CertificateHelper.getStandardSerial(cert).equals(profile.getActiveCertSn())) {
                    return;
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("Profile '" + profile.getProfile() + "' can't be opened", e,
                    "Не удалось открыть хранилище ключей, проверьте пароль!");
        }
        throw new ConnectorException("Certificate " + profile.getActiveCertSn() + " is not in profile '" + profile.getProfile() + "'",
                Lang.getInstance().getString("err_cc_certificate_not_found"));
    }

    /**
     * True when the profile opens with this password.
     */
    public static boolean checkProfileExist(String profile, char[] pass) {
        try {
            CertificateHelper.getStoreObjects(profile, pass);
            return true;
        } catch (CryptoException e) {
            return false;
        }
    }

    /**
     * Whole days left before the profile's certificate expires, or null when the expiry is not
     * known or more than INFORM_BEFORE_DAYS away. Division truncates toward zero: 36 hours left
     * give 1, 12 hours past expiry give 0 ("today").
     */
    public static Integer getExpireDays(TumarProfile profile) {
        if (profile == null || profile.getExpirationTime() == 0) {
            return null;
        }
        long days = (profile.getExpirationTime() - System.currentTimeMillis()) / MILIS_IN_DAY;
        return days < INFORM_BEFORE_DAYS ? Integer.valueOf((int) days) : null;
    }

    public static String createExpireMessage(int days) {
        if (days < 0) {
            return "Сертификат истек!";
        }
        StringBuilder buf = new StringBuilder("Сертификат истекает ");
        if (days == 0) {
            buf.append("сегодня");
        } else if (days == 1) {
            buf.append("завтра");
        } else {
            buf.append("через ").append(days).append(" ");
            // Russian plural: below 20 the whole number decides (11-14 take "дней"), from 20 on
            // the last digit (21 "день", 22 "дня").
            int mod = (days < 20) ? days : days % 10;
            buf.append(mod == 1 ? "день" : (mod > 1 && mod < 5) ? "дня" : "дней");
        }
        return buf.append("!").toString();
    }
}
