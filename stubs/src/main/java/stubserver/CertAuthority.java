/*
 * Stand-in for the certificate authority behind the real certificate server (and the KISC
 * registration it forwards to), which can't be had: a GOST R 34.10-2012 CA of its own through
 * BouncyCastle. It registers users, issues and revokes their certificates, checks signatures by
 * them, and keeps all of it in a state file in the server's working folder, so a later login finds
 * the certificates after a restart. On first start it makes the manager's key store through the
 * crypto stand-ins.
 */
package stubserver;

import com.google.protobuf.ByteString;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kz.peldarix.cert.server.messages.proto.Certificates.Cert;
import kz.peldarix.cert.server.messages.proto.Certificates.KiscUserRegister;
import kz.peldarix.cert.server.messages.proto.Certificates.User.Role;
import kz.peldarix.cert.server.messages.proto.Certificates.UserList;
import kz.peldarix.crypto.lib.CertificateHelper;
import kz.peldarix.crypto.lib.SignHelper;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import stubserver.StubServer.User;

public class CertAuthority {

    public static final String STATE_FILE = "stubserver-state.txt";
    /** The password of the managers' first key stores, <working folder>/<login>.bin. */
    public static final String MANAGER_PASSWORD = "Manager1";

    static final String KEY_ALGORITHM = "ECGOST3410-2012";
    static final String SIGN_ALGORITHM = "GOST3411-2012-256WITHECGOST3410-2012-256";
    static final long DAY = 24 * 60 * 60 * 1000L;

    private final File stateFile;
    private final Map<String, User> users;
    private final List<Issued> issued = new ArrayList<>();
    private PrivateKey caKey;
    private X509Certificate caCert;
    private long lastKiscId = 5000;

    /** A certificate the authority issued. */
    static class Issued {
        final String login;
        final Cert.Type type;
        final long whenIssued;
        final X509Certificate cert;
        final String serial;
        long whenRevoked;

        Issued(String login, Cert.Type type, long whenIssued, X509Certificate cert) {
            this.login = login;
            this.type = type;
            this.whenIssued = whenIssued;
            this.cert = cert;
            this.serial = CertificateHelper.getStandardSerial(cert);
        }

        Cert toCert(boolean withData) throws GeneralSecurityException {
            Cert.Builder c = Cert.newBuilder().setSerial(serial).setType(type).setWhenIssued(whenIssued)
                    .setRevoked(whenRevoked != 0);
            if (whenRevoked != 0) {
                c.setWhenRevoked(whenRevoked);
            }
            if (withData) {
                c.setCertData(ByteString.copyFrom(cert.getEncoded()));
            }
            return c.build();
        }
    }

    public CertAuthority(File workDir, Map<String, User> users) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        this.users = users;
        this.stateFile = new File(workDir, STATE_FILE);
        if (stateFile.exists()) {
            replay();
            return;
        }
        KeyPair ca = newKeyPair();
        caKey = ca.getPrivate();
        X500Name caName = new X500Name("CN=Stand-in certificate authority");
        caCert = sign(caName, ca.getPublic(), 3650);
        record("ca", b64(caKey.getEncoded()), b64(caCert.getEncoded()));
        for (User user : users.values()) {
            if (user.isManager()) {
                makeManagerStore(user, workDir);
            }
        }
    }

    /** The manager's key store holds a 14-day key: the manager reissues a permanent one. */
    private void makeManagerStore(User manager, File workDir) throws Exception {
        String profile = manager.login;
        CertificateHelper.createProfile(profile, MANAGER_PASSWORD, workDir.getPath());
        byte[] openKey = SignHelper.generateGostTwoWeekKeyPair(manager.kiscDn, profile, MANAGER_PASSWORD.toCharArray());
        Issued cert = issue(manager, openKey);
        CertificateHelper.saveCertificate(cert.cert.getEncoded(), profile, MANAGER_PASSWORD.toCharArray(), cert.serial);
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM, BouncyCastleProvider.PROVIDER_NAME);
        generator.initialize(ECGOST3410NamedCurveTable.getParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    private X509Certificate sign(X500Name subject, PublicKey key, int days) throws Exception {
        long now = System.currentTimeMillis();
        X500Name issuer = caCert == null ? subject : X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded());
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                new BigInteger(128, new SecureRandom()), new Date(now - 60000), new Date(now + days * DAY), subject, key);
        return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .getCertificate(builder.build(new JcaContentSignerBuilder(SIGN_ALGORITHM).build(caKey)));
    }

    /**
     * An X.509 certificate for the open key, a PKCS#10 request signed by its own key (as
     * SignHelper makes it): the request's subject, for the key's usage period as the request asks
     * it, 14 days (TEMPORAL) or a year (PERMANENT).
     *
     * @return null when the request's own signature is not valid
     */
    public synchronized Issued issue(User user, byte[] openKey) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(openKey);
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME)
                .build(request.getSubjectPublicKeyInfo()))) {
            return null;
        }
        PrivateKeyUsagePeriod period = PrivateKeyUsagePeriod.getInstance(
                request.getRequestedExtensions().getExtensionParsedValue(Extension.privateKeyUsagePeriod));
        long days = (period.getNotAfter().getDate().getTime() - period.getNotBefore().getDate().getTime()) / DAY;
        Cert.Type type = days > 14 ? Cert.Type.PERMANENT : Cert.Type.TEMPORAL;
        PublicKey key = new JcaPKCS10CertificationRequest(request).setProvider(BouncyCastleProvider.PROVIDER_NAME).getPublicKey();
        X509Certificate cert = sign(request.getSubject(), key, type == Cert.Type.TEMPORAL ? 14 : 365);
        Issued result = new Issued(user.login, type, System.currentTimeMillis(), cert);
        issued.add(result);
        record("cert", user.login, type.name(), Long.toString(result.whenIssued), b64(cert.getEncoded()));
        return result;
    }

    /** @return false when the user has no such certificate or it is revoked already */
    public synchronized boolean revoke(String login, String serial) throws IOException {
        for (Issued cert : issued) {
            if (cert.login.equals(login) && cert.serial.equalsIgnoreCase(serial) && cert.whenRevoked == 0) {
                cert.whenRevoked = System.currentTimeMillis();
                record("revoke", cert.serial, Long.toString(cert.whenRevoked));
                return true;
            }
        }
        return false;
    }

    /** The user's certificate with that serial, if it is neither revoked nor out of its dates. */
    public synchronized X509Certificate findValid(String login, String serial) {
        for (Issued cert : issued) {
            if (cert.login.equals(login) && cert.serial.equalsIgnoreCase(serial) && cert.whenRevoked == 0) {
                try {
                    cert.cert.checkValidity();
                    return cert.cert;
                } catch (GeneralSecurityException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Registers the user in KISC: a person id and a DN made from the request. */
    public synchronized void register(User user, KiscUserRegister request) throws IOException {
        X500NameBuilder dn = new X500NameBuilder(BCStyle.INSTANCE);
        if (request.hasLegalData()) {
            dn.addRDN(BCStyle.CN, request.getLegalData().getOrgName());
            dn.addRDN(BCStyle.SERIALNUMBER, "BIN" + request.getLegalData().getBin());
        } else {
            dn.addRDN(BCStyle.CN, (request.getLastName() + " " + request.getFirstName() + " " + request.getMiddleName()).trim());
            dn.addRDN(BCStyle.SERIALNUMBER, "IIN" + request.getInnNumber());
        }
        dn.addRDN(BCStyle.C, "KZ");
        user.kiscId = Long.toString(++lastKiscId);
        user.kiscDn = dn.build().toString();
        record("kisc", user.login, user.kiscId, user.kiscDn, Long.toString(request.getBirthDate()));
    }

    /** The firm's users, the manager first, each with its certificates. */
    public synchronized UserList userList(User manager) throws GeneralSecurityException {
        UserList.Builder list = UserList.newBuilder();
        list.addUsers(toUser(manager));
        for (User user : users.values()) {
            if (user != manager && user.firmId == manager.firmId) {
                list.addUsers(toUser(user));
            }
        }
        return list.build();
    }

    private kz.peldarix.cert.server.messages.proto.Certificates.User toUser(User user) throws GeneralSecurityException {
        kz.peldarix.cert.server.messages.proto.Certificates.User.Builder u =
                kz.peldarix.cert.server.messages.proto.Certificates.User.newBuilder()
                .setTsLogin(user.login).setKiscId(user.kiscId).setKiscDn(user.kiscDn)
                .setRole(user.isManager() ? Role.MANAGER : Role.CLIENT);
        for (Issued cert : issued) {
            if (cert.login.equals(user.login)) {
                u.addCertificates(cert.toCert(false));
            }
        }
        return u.build();
    }

    /** Checks a GOST signature over data with the certificate's key; false on any failure. */
    public static boolean verify(X509Certificate cert, byte[] data, byte[] sign) {
        try {
            Signature signature = Signature.getInstance(SIGN_ALGORITHM, BouncyCastleProvider.PROVIDER_NAME);
            signature.initVerify(cert.getPublicKey());
            signature.update(data);
            return signature.verify(sign);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The bytes SignHelper.sign(long) signs: the long, big-endian. */
    public static byte[] longBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    private void record(String... fields) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(stateFile, true), StandardCharsets.UTF_8)) {
            writer.write(String.join("\t", fields) + "\n");
        }
    }

    private void replay() throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f[0].equals("ca")) {
                    caKey = KeyFactory.getInstance(KEY_ALGORITHM, BouncyCastleProvider.PROVIDER_NAME)
                            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(f[1])));
                    caCert = readCert(f[2]);
                } else if (f[0].equals("cert")) {
                    issued.add(new Issued(f[1], Cert.Type.valueOf(f[2]), Long.parseLong(f[3]), readCert(f[4])));
                } else if (f[0].equals("revoke")) {
                    for (Issued cert : issued) {
                        if (cert.serial.equals(f[1])) {
                            cert.whenRevoked = Long.parseLong(f[2]);
                        }
                    }
                } else if (f[0].equals("kisc") && users.containsKey(f[1])) {
                    users.get(f[1]).kiscId = f[2];
                    users.get(f[1]).kiscDn = f[3];
                    lastKiscId = Math.max(lastKiscId, Long.parseLong(f[2]));
                }
            }
        }
    }

    private static X509Certificate readCert(String base64) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME)
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
