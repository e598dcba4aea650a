/*
 * Derives a 256-bit AES key from a passphrase with the "PBEWITHSHAAND256BITAES-CBC-BC" factory,
 * using 1024 iterations. The constructor builds a matched encrypt and decrypt cipher pair in CBC
 * mode with PKCS5 padding that share one IV. An empty IV or salt is generated at random and left
 * in the fields, so it can be stored and passed back later to rebuild the same key. Any setup
 * failure leaves initialized false, and encrypt and decrypt then return null. The Base64 helpers
 * also return null instead of throwing.
 */
package com.zalridex.preferences;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    final boolean initialized;
    byte[] iv = null;
    public byte[] salt = null;
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    @SuppressLint("TrulyRandom")
    public AesCipher(String value, String base64IV, String base64Salt) {
        TextUtils.isEmpty(value);
        boolean success = false;

        try {
            SecureRandom random = new SecureRandom();
            // A 16-byte IV matches the AES block size. Both generated values must be supplied
            // again, in Base64, to decrypt earlier output.
            if (TextUtils.isEmpty(base64IV)) {
                iv = new byte[16];
                random.nextBytes(iv);
            }
            else { iv = Base64.decode(base64IV, 2); }
            if (TextUtils.isEmpty(base64Salt)) {
                salt = new byte[32];
                random.nextBytes(salt);
            }
            else { salt = Base64.decode(base64Salt, 2); }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            PBEKeySpec keySpec = new PBEKeySpec(value.toCharArray(), salt, 1024, 256);

            SecretKey secKey = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC").generateSecret(keySpec);
            // The derived bytes are rewrapped as a plain AES key so the AES/CBC cipher accepts
            // them.
            SecretKeySpec aesKeySpec = new SecretKeySpec(secKey.getEncoded(), "AES");
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            encryptCipher.init(Cipher.ENCRYPT_MODE, aesKeySpec, ivSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, aesKeySpec, ivSpec);
            success = true;
        } catch (Exception e) {
            iv = null;
            salt = null;
            encryptCipher = null;
            // Clearing these on failure means no partly built state survives a failed setup.
            decryptCipher = null;
        }
        initialized = success;
    }

    static String encodeBase64(byte[] source) {
        // Null or empty input gives null, not an empty string.
        if (source == null || source.length == 0) { return null; }

        try { return Base64.encodeToString(source, 2); }
        catch (Exception e) { return null; }
    }

    static public String encodeAsciiBase64(String source) {
        // A null source throws inside the try and comes back as null.
        try { return Base64.encodeToString(source.getBytes("US-ASCII"), 2); }
        catch (Exception e) { return null; }
    }

    static public String decodeAsciiBase64(String source) {
        try { return new String(Base64.decode(source, 2), "US-ASCII"); }
        catch (Exception e) { return null; }
    }

    public final String encrypt(String source) {
        // The encrypt path returns null when setup failed, so callers need a null check.
        if (!initialized) { return null; }
        // UTF-8 keeps every character, and reads values stored as US-ASCII the same.
        try { return Base64.encodeToString(encryptCipher.doFinal(source.getBytes("UTF-8")), 2); }
        catch (Exception e) { return null; }
    }

    public final String decrypt(String source) {
        if (!initialized) { return null; }
        // A padding failure from a wrong key or damaged input is caught and gives null.
        try { return new String(decryptCipher.doFinal(Base64.decode(source, 2)), "UTF-8"); }
        catch (Exception e) { return null; }
    }

}
