/*
 * Integer status codes: negative values mark authorization failures, and zero to two mark the
 * connection status.
 */
package kz.peldarix.slim.core;

public interface ServerStatuses {

    int SLIM_AUTH_PASSWORDWRONG = -2;
    int SLIM_AUTH_ALREADYONLINE = -3;
    int SLIM_AUTH_WRONGSESSION = -4;
    int SLIM_AUTH_INSUFFICIENT_RIGHTS = -10;
    int SLIM_AUTH_SIGN_ERROR = -11;
    int SLIM_AUTH_CERTIFICATE_NOT_FOUND = -12;
    int SLIM_AUTH_CERTIFY_CENTRE_ERROR = -13;
    int SLIM_AUTH_USER_NOT_FOUND = -14;
    int SLIM_BROKER_NOT_FOUND_OR_NOT_BROKER = -15;

    int SLIM_STATUS_OFFLINE = 0;
    int SLIM_STATUS_ONLINE = 2;
    /**
     * Load complete takes 1, between offline (0) and online (2).
     */
    int SLIM_STATUS_LOAD_COMPLETE = 1;

}
