package com.garnelin.mypayzambia.helpers;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a text with a key made from a PIN: AES-GCM with a PBKDF2 key. The output is Base64 of
 * salt, IV and cipher text. The GCM tag makes decrypting with a wrong PIN throw.
 */
public class Encrypter {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    public static String encrypt(String plain, String pin) {
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(salt);
            random.nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(pin, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

            ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
            out.put(salt).put(iv).put(encrypted);
            return Base64.encodeToString(out.array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Throws when the text was not made by encrypt or the PIN is not the one it was made with.
     */
    public static String decrypt(String cipherText, String pin) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        if (data.length < SALT_LENGTH + IV_LENGTH) throw new GeneralSecurityException("Not encrypted data");

        ByteBuffer in = ByteBuffer.wrap(data);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        byte[] encrypted = new byte[data.length - SALT_LENGTH - IV_LENGTH];
        in.get(salt).get(iv).get(encrypted);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, makeKey(pin, salt), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec makeKey(String pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
