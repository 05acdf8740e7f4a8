package com.lib.kiddodfu.dfu.util;

/**
 * Login values for the band in DFU, the same as the BLE library's.
 */
public class Constants {

    /**
     * Token hashed with the band's challenge.
     */
    public static final String authToken = com.lib.kiddoble.Constants.authToken;

    /**
     * Written to the auth token characteristic after a successful login: the token plus "02", as
     * the BLE connection writes it.
     */
    public static final String authTokenString = authToken + "02";

    /**
     * Login replies after a correct digest: the role the band grants.
     */
    public static final byte[] ROLETYPE_PARENT = com.lib.kiddoble.Constants.ROLETYPE_PARENT;
    public static final byte[] ROLETYPE_BABYSITTER = com.lib.kiddoble.Constants.ROLETYPE_BABYSITTER;
    public static final byte[] ROLETYPE_RESERVED = new byte[]{0x03};
}
