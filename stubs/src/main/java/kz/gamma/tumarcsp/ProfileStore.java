/*
 * Part of the Tumar CSP stand-in (Tumar CSP can't be had; this class is none of its API): where a
 * profile lives and how its objects are kept.
 * - A profile is registered by name (any case) in tumarcsp-profiles.properties in the working
 *   folder, with the path of its file; an unregistered name is <working folder>/key/<name>.bin,
 *   where the programs install imported stores.
 * - The file holds the objects (alias, PKCS#8 private key, X.509 public key, certificate DER, each
 *   may be empty), encrypted with AES-GCM under a key derived from the profile password (PBKDF2):
 *   a wrong password fails to open it.
 */
package kz.gamma.tumarcsp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kz.gamma.tumarcsp.params.StoreObjectParam;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ProfileStore {
    public static final String REGISTRY = "tumarcsp-profiles.properties";
    public static final String KEY_ALGORITHM = "ECGOST3410-2012";
    public static final Provider PROVIDER = new BouncyCastleProvider();
    private static final int SALT_SIZE = 16;
    private static final int IV_SIZE = 12;

    static {
        Security.addProvider(PROVIDER);
    }

    public static File getFile(String profile) throws IOException {
        String path = loadRegistry().getProperty(profile.toLowerCase());
        return path != null ? new File(path) : new File(workDir(), "key" + File.separator + profile + ".bin");
    }

    public static void register(String profile, File file) throws IOException {
        Properties registry = loadRegistry();
        registry.setProperty(profile.toLowerCase(), file.getAbsolutePath());
        try (OutputStream out = new FileOutputStream(new File(workDir(), REGISTRY))) {
            registry.store(out, "Tumar CSP stand-in: profile name -> key store file");
        }
    }

    public static List<StoreObjectParam> read(String profile, char[] pass) throws IOException, GeneralSecurityException {
        byte[] file = Files.readAllBytes(getFile(profile).toPath());
        byte[] salt = Arrays.copyOfRange(file, 0, SALT_SIZE);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, pass, salt, Arrays.copyOfRange(file, SALT_SIZE, SALT_SIZE + IV_SIZE));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                cipher.doFinal(file, SALT_SIZE + IV_SIZE, file.length - SALT_SIZE - IV_SIZE)));
        KeyFactory keys = KeyFactory.getInstance(KEY_ALGORITHM, PROVIDER);
        CertificateFactory certs = CertificateFactory.getInstance("X.509", PROVIDER);
        List<StoreObjectParam> objects = new ArrayList<StoreObjectParam>();
        for (int i = in.readInt(); i > 0; i--) {
            String alias = in.readUTF();
            byte[] priv = readBytes(in), pub = readBytes(in), cert = readBytes(in);
            objects.add(new StoreObjectParam(alias,
                    priv.length > 0 ? keys.generatePrivate(new PKCS8EncodedKeySpec(priv)) : null,
                    pub.length > 0 ? keys.generatePublic(new X509EncodedKeySpec(pub)) : null,
                    cert.length > 0 ? (X509Certificate) certs.generateCertificate(new ByteArrayInputStream(cert)) : null));
        }
        return objects;
    }

    public static void write(File file, char[] pass, List<StoreObjectParam> objects) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(objects.size());
        for (StoreObjectParam obj : objects) {
            out.writeUTF(obj.getSn());
            writeBytes(out, obj.getPrivateKey() != null ? obj.getPrivateKey().getEncoded() : new byte[0]);
            writeBytes(out, obj.getPublicKey() != null ? obj.getPublicKey().getEncoded() : new byte[0]);
            writeBytes(out, obj.getX509certificate() != null ? obj.getX509certificate().getEncoded() : new byte[0]);
        }
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_SIZE], iv = new byte[IV_SIZE];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, pass, salt, iv).doFinal(bytes.toByteArray());
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream fileOut = new FileOutputStream(file)) {
            fileOut.write(salt);
            fileOut.write(iv);
            fileOut.write(sealed);
        }
    }

    private static Cipher cipher(int mode, char[] pass, byte[] salt, byte[] iv) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pass, salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static Properties loadRegistry() throws IOException {
        Properties registry = new Properties();
        File file = new File(workDir(), REGISTRY);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                registry.load(in);
            }
        }
        return registry;
    }

    private static String workDir() {
        return System.getProperty("user.dir");
    }
}
