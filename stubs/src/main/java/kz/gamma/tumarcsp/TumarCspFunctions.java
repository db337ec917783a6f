/*
 * Stand-in for Tumar CSP's TumarCspFunctions (the Java face of its native library), which can't
 * be had. No native library is loaded: initialize records the name, the version calls answer for
 * this stand-in, and cpCreateProfile makes a real key-store file (ProfileStore) and registers it.
 */
package kz.gamma.tumarcsp;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kz.gamma.tumarcsp.params.StoreObjectParam;

public class TumarCspFunctions {
    public static final String BUILD = "5.0-stand-in";
    /** A profile on the token lives in this folder of the working folder. */
    public static final String JAVA_TOKEN_PREFIX = "javatoken://";

    private static String libraryName;
    private static final AtomicInteger contexts = new AtomicInteger();

    public static void initialize(String name) {
        libraryName = name;
    }

    public static int cpGetTumarCspBit() {
        checkInitialized();
        return Integer.parseInt(System.getProperty("sun.arch.data.model", "64"));
    }

    public static byte[] cpGetTumarCspBuild() {
        checkInitialized();
        return BUILD.getBytes();
    }

    public static Number cpAcquireContext(String container, int flags, int provType) {
        return contexts.incrementAndGet();
    }

    public static void cpReleaseContext(Number hProv, int flags) {
    }

    /**
     * Makes the file <storagePath>/<container>.<extension> (an empty store when there is none
     * yet; an existing one is kept) and registers it as the profile. The algorithm ids are those
     * of GOST R 34.10-2012 / 34.11-2012, the only ones the stand-in has.
     *
     * @return "OK" or the error's text
     */
    public static String cpCreateProfile(String profile, String storageType, String container, String password,
                                         String storagePath, String extension, int keyAlgId, int hashAlgId, Number hProv) {
        File folder = storagePath.startsWith(JAVA_TOKEN_PREFIX)
                ? new File(System.getProperty("user.dir"), "javatoken" + File.separator + storagePath.substring(JAVA_TOKEN_PREFIX.length()))
                : new File(storagePath);
        File file = new File(folder, container + "." + extension);
        try {
            if (!file.exists()) {
                ProfileStore.write(file, password.toCharArray(), new ArrayList<StoreObjectParam>());
            }
            ProfileStore.register(profile, file);
            return "OK";
        } catch (Exception e) {
            return e.toString();
        }
    }

    private static void checkInitialized() {
        if (libraryName == null) {
            throw new UnsatisfiedLinkError("Tumar CSP is not initialized");
        }
    }
}
