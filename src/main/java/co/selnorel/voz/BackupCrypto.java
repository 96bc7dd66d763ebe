/*
 * Encrypts and decrypts backup bytes with AES-GCM, using a key stretched from the password by
 * PBKDF2-HMAC-SHA256. encrypt draws a fresh random salt and IV, then writes the magic header,
 * salt, IV and ciphertext with its 16-byte tag. decrypt reads that layout back in the same order
 * and re-derives the key from the stored salt. The magic header is also fed in as associated data,
 * so altering it makes authentication fail.
 */
package co.selnorel.voz;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Password-based authenticated encryption for backups. */
final class BackupCrypto {
    /**
     * These are eight ASCII bytes. decrypt rejects input whose first eight bytes differ before
     * doing any key work.
     */
    private static final byte[] MAGIC = "LATBK001".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int KEY_BITS = 256;
    private static final int ITERATIONS = 210_000;

    private BackupCrypto() {
    }

    static byte[] encrypt(byte[] plain, char[] password) throws GeneralSecurityException {
        requirePassword(password);
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(salt);
        random.nextBytes(iv);

        SecretKey key = derive(password, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        byte[] encrypted = cipher.doFinal(plain);

        // The total size is 8 + 16 + 12 + plaintext length + 16 tag bytes, so 100 bytes of
        // plaintext produce 152 bytes.
        ByteBuffer output = ByteBuffer.allocate(MAGIC.length + SALT_BYTES + IV_BYTES + encrypted.length);
        output.put(MAGIC).put(salt).put(iv).put(encrypted);
        return output.array();
    }

    static byte[] decrypt(byte[] encoded, char[] password) throws GeneralSecurityException {
        requirePassword(password);
        // Input of 52 bytes or fewer (36 header bytes plus the 16-byte tag) is refused before a
        // key is derived.
        if (encoded == null || encoded.length <= MAGIC.length + SALT_BYTES + IV_BYTES + 16) {
            throw new GeneralSecurityException("El respaldo está incompleto.");
        }
        ByteBuffer input = ByteBuffer.wrap(encoded);
        byte[] magic = new byte[MAGIC.length];
        input.get(magic);
        if (!Arrays.equals(MAGIC, magic)) {
            throw new GeneralSecurityException("El archivo no es un respaldo de SELNOREL.");
        }
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        // The ciphertext slice is everything after the magic header, salt and IV, with the tag
        // still attached for doFinal.
        byte[] encrypted = new byte[input.remaining() - SALT_BYTES - IV_BYTES];
        input.get(salt).get(iv).get(encrypted);

        SecretKey key = derive(password, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(MAGIC);
        // A wrong password or altered bytes make doFinal throw AEADBadTagException, which is a
        // GeneralSecurityException.
        return cipher.doFinal(encrypted);
    }

    /**
     * Runs 210,000 PBKDF2 iterations to get a 256-bit AES key, and wipes the raw key bytes and the
     * spec's password copy in finally blocks. SecretKeySpec keeps its own copy of the bytes, so
     * zeroing them leaves the returned key usable.
     */
    private static SecretKey derive(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] encoded = factory.generateSecret(spec).getEncoded();
            try {
                return new SecretKeySpec(encoded, "AES");
            } finally {
                Arrays.fill(encoded, (byte) 0);
            }
        } finally {
            spec.clearPassword();
        }
    }

    private static void requirePassword(char[] password) throws GeneralSecurityException {
        // Both directions call this, so a null or short password fails before any parsing.
        if (password == null || password.length < 8) {
            throw new GeneralSecurityException("La contraseña debe tener al menos ocho caracteres.");
        }
    }
}
