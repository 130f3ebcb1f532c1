/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as standard Base64. Each call hashes the seed with SHA-256 and splits the 32-byte
 * digest, using the first 16 bytes as the key and the last 16 as the IV. The instance methods
 * forward to the static CryptoHelper methods.
 */
package app.files;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC encryption of text, keyed by a seed string. Key and IV both come from the seed's
 * SHA-256, so the same seed and text always give the same Base64 output: callers rely on that to
 * find entries stored under an encrypted key.
 */
public class SsCrypto {
    public static final CryptoHelper cryptoHelper = new CryptoHelper();

    public String encryptText(String seed, String text) throws GeneralSecurityException {
        return CryptoHelper.encrypt(seed, text);
    }

    public String decryptText(String seed, String text) throws GeneralSecurityException {
        return CryptoHelper.decrypt(seed, text);
    }

    public static class CryptoHelper {
        public static String encrypt(String seed, String text) throws GeneralSecurityException {
            // PKCS5 padding always adds 1 to 16 bytes, so 5 bytes of text give 16 bytes of
            // ciphertext and 16 bytes give 32, which Base64 turns into 24 and 44 characters.
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        }

        public static String decrypt(String seed, String text) throws GeneralSecurityException {
            // Malformed Base64 makes decode throw IllegalArgumentException rather than a
            // GeneralSecurityException; ciphertext whose length is not a multiple of 16 fails in
            // doFinal.
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.getDecoder().decode(text));
            return new String(decrypted, StandardCharsets.UTF_8);
        }

        private static Cipher cipher(int mode, String seed) throws GeneralSecurityException {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A 16-byte key gives AES-128; the IV comes from digest bytes 16 to 31, so it never
            // overlaps the key bytes.
            cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
            return cipher;
        }
    }
}
