package adplay.ir.api;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each call digests the secret and derives the key again, so no key state is kept between calls.
 */
public class StringCipher {

    private final CipherParams params;

    /**
     * Creates a new instance based on the specified parameters.
     * @param params the cipher parameters for this instance
     */
    StringCipher(CipherParams params) {
        this.params = params;
    }

    /**
     * Creates a new instance based on the specified parameters.
     * @param secure the shared secret key used for encryption
     * @param salt the salt for this key
     * @param iv the initialization vector for this key
     * @return a new ready to use instance or null, if an error happened
     */
    public static StringCipher create(String secure, String salt, byte[] iv) {
        try {
            return CipherParams.create(secure, salt, iv).build();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null when the requested algorithm is not available on this platform.
        return null;
    }

    /**
     * Encrypts a string.
     * Any exception is passed on unchecked.
     * @param message the string to encrypt
     * @return the encrypted and encoded string
     */
    public String encryptString(String message) {
        try {
            if (message == null) {
                return null;
            }
            // The PBE password is the Base64 text of the digested secret, not the raw secret. Both
            // directions must go through hashKey, or the keys will differ.
            char[] secret = hashKey(params.getSecret());
            SecretKey key = deriveKey(secret);
            byte[] data = message.getBytes(params.getCharset());

            Cipher c = Cipher.getInstance(params.getTransformation());
            // Both directions use the IV from params, so decryption succeeds only with the IV that
            // encryption used.
            c.init(Cipher.ENCRYPT_MODE, key, params.getIv(), params.getRandom());
            byte[] encrypted = c.doFinal(data);

            return Base64.encodeToString(encrypted, params.getBase64Flags());
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Encrypts a string.
     * Same as {@link #encryptString(String)} but catches exceptions.
     * @param message the string to encrypt
     * @return the encrypted string or null, if an error happened
     */
    public String encryptSafe(String message) {
        try {
            return encryptString(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts a string.
     * Any exception is passed on unchecked.
     * @param base64 the string to decrypt
     * @return the clear-text string
     */
    @SuppressWarnings("deprecation")
    public String decryptString(String base64) {
        try {
            if (base64 == null) {
                return null;
            }
            // The Base64 flags must be the same ones encryptString used.
            byte[] encrypted = Base64.decode(base64, params.getBase64Flags());
            char[] secret = hashKey(params.getSecret());
            SecretKey key = deriveKey(secret);

            Cipher c = Cipher.getInstance(params.getTransformation());
            c.init(Cipher.DECRYPT_MODE, key, params.getIv(), params.getRandom());
            byte[] data = c.doFinal(encrypted);

            return new String(data, params.getCharset());
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Decrypts a string.
     * Same as {@link #decryptString(String)} but catches exceptions
     * @param base64 the string to decrypt
     * @return the clear-text string or null, if an error happened
     */
    public String decryptSafe(String base64) {
        try {
            return decryptString(base64);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Salt bytes use the params charset, and the key length is given in bits, as PBEKeySpec
     * expects. The derived bytes are wrapped under the transformation name.
     */
    private SecretKey deriveKey(char[] pass)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(pass, params.getSalt().getBytes(
                params.getCharset()), params.getIterations(), params
                .getKeyLength());

        SecretKeyFactory f = SecretKeyFactory.getInstance(params.getAlgorithm());
        byte[] key = f.generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, params.getTransformation());
    }

    private char[] hashKey(String secureKey) {
        try {
            MessageDigest messageDigest =
                    MessageDigest.getInstance(params.getDigestAlgorithm());
            messageDigest.update(secureKey.getBytes(params.getCharset()));
            byte[] key = messageDigest.digest();
            return Base64.encodeToString(key, Base64.NO_PADDING).toCharArray();
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
