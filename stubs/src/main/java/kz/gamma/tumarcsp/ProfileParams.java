/*
 * Stand-in for Tumar CSP's ProfileParams, which can't be had: profile names and the
 * "profile://" form in which a key store is opened (KeyStore "GKS" of GammaTechProvider).
 */
package kz.gamma.tumarcsp;

public class ProfileParams {
    public static final String PROFILE_PREFIX = "profile://";

    public static String getProfileName(String name, boolean withPrefix) {
        return withPrefix ? PROFILE_PREFIX + name : name;
    }
}
