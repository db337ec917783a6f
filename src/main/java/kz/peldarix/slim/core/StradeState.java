/*
 * States announced through Strade.fireStateChanged; Strade itself acts only on AUTHORIZED,
 * LOAD_COMPLETE and ERROR_OCCURED.
 */
package kz.peldarix.slim.core;

public enum StradeState {
    NONE, LOGIN, AUTHORIZED, LOAD_INSTRUM, LOAD_COMPLETE, ERROR_OCCURED,
    GATEWAY_IS_OFFLINE, GATEWAY_IS_ONLINE_AGAIN;

}
