/*
 * Turns certificate bytes into the lower-case SHA-1 hex fingerprint, with getSHA1 producing the
 * digest and toHexString rendering it.
 */
package com.cyvivo.gwlite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers for certificate pinning: CertificateManager stores a certificate as the hex text
 * of its SHA-1.
 */
class HashUtil {

    static byte[] getSHA1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has SHA-1
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two lower-case hex digits a byte, for example {0x0f, (byte) 0xa0} gives "0fa0".
     */
    static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift undoes sign extension. For (byte) 0xa0, the shift gives -6,
            // and & 0xf gives 10, which is the digit 'a'.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
