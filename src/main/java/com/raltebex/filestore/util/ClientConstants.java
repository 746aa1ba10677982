package com.raltebex.filestore.util;

/**
 *
 * <p>Description: Constant values used by client backup and recovery transform utilities.</p>
 */
public class ClientConstants {
    public static byte[] SALT = {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
}
