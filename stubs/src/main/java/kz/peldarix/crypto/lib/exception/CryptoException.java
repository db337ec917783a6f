/*
 * Stand-in for the maker's crypto library (kz.peldarix.crypto.lib), which can't be had: its
 * exception for a failed key, signature or certificate operation.
 */
package kz.peldarix.crypto.lib.exception;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
