/*
 * Encrypts and decrypts the stored password. The key is never stored; it is derived again on each
 * call by hashing SEED, using all of SHA-256 for the current scheme and the first 16 bytes of
 * SHA-1 for the older one. Encryption output is self-contained: the IV travels with the cipher
 * text. Every method returns null for null input or any crypto failure.
 */
package com.cyvivo.gwlite;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the password kept in the preferences. newEncrypt and newDecrypt are the
 * scheme of the "newPassword" entry: AES/CBC with a random IV in front of the cipher text, in
 * Base64. decrypt reads the older "password" entry: AES/ECB in hex. Both keys are derived from the
 * same fixed seed. A null, empty or unreadable value decrypts to null; nothing here throws.
 */
class SimpleCrypto {
    private static final String TAG = "SimpleCrypto";
    private static final String SEED = "com.cyvivo.gwlite.password";
    private static final int IV_LENGTH = 16;

    static String newEncrypt(String clearText) {
        if (clearText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV on every call means encrypting the same text twice gives different
            // output. Decryption needs no state beyond the IV stored in front.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // All 32 bytes of the SHA-256 digest are used, which makes an AES-256 key.
            cipher.init(Cipher.ENCRYPT_MODE, key("SHA-256", 32), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(clearText.getBytes(StandardCharsets.UTF_8));

            // The layout is 16 IV bytes followed by the cipher text. copyOf both copies the IV and
            // sizes the array. Example: a 6-byte password pads to one 16-byte block, so the output
            // is 32 bytes, or 44 Base64 characters.
            byte[] output = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            GPLog.e(TAG, "newEncrypt", e);
            return null;
        }
    }

    static String newDecrypt(String cipherText) {
        if (cipherText == null || cipherText.length() == 0) {
            return null;
        }
        try {
            byte[] input = Base64.decode(cipherText, Base64.NO_WRAP);
            // Input no longer than the IV holds no cipher block, so null is returned before the
            // cipher is set up.
            if (input.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key("SHA-256", 32), new IvParameterSpec(input, 0, IV_LENGTH));
            byte[] clear = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            GPLog.e(TAG, "newDecrypt", e);
            return null;
        }
    }

    /**
     * Reads a value of the older scheme, an even number of hex digits.
     */
    static String decrypt(String hexText) {
        // A text of odd length cannot be split into two-digit pairs.
        if (hexText == null || hexText.length() == 0 || hexText.length() % 2 != 0) {
            return null;
        }
        try {
            byte[] input = new byte[hexText.length() / 2];
            for (int i = 0; i < input.length; i++) {
                // parseInt gives a value from 0 to 255 for two hex digits, and the byte cast keeps
                // the low 8 bits, so "ff" becomes -1.
                input[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The first 16 of the 20 SHA-1 bytes make an AES-128 key. ECB takes no IV.
            cipher.init(Cipher.DECRYPT_MODE, key("SHA-1", 16));
            return new String(cipher.doFinal(input), StandardCharsets.UTF_8);
        } catch (NumberFormatException | GeneralSecurityException e) {
            GPLog.e(TAG, "decrypt", e);
            return null;
        }
    }

    private static SecretKeySpec key(String digest, int length) throws GeneralSecurityException {
        // The key depends only on SEED and the digest name, so the same arguments always yield the
        // same key.
        byte[] hash = MessageDigest.getInstance(digest).digest(SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, length), "AES");
    }
}
