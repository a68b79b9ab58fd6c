/*
 * Holds the fixed settings for a StringCipher: the caller's secret, salt and IV, a SHA1PRNG
 * SecureRandom, and constants for AES/CBC with PKCS5 padding, PBKDF2WithHmacSHA1 key derivation at
 * 1000 iterations and 256 bits, SHA-256 digests, UTF-8 text and unwrapped Base64. create is the
 * only way to build one, and build hands the whole object to a new StringCipher, which reads it
 * back through the getters.
 */
package adplay.ir.api;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

/**
 * The parameters of a StringCipher: its secret, salt and IV, and the algorithms it uses.
 */
public class CipherParams {

    private final String secret;
    private final String salt;
    private final IvParameterSpec iv;
    private final SecureRandom random;

    private CipherParams(String secret, String salt, byte[] iv, SecureRandom random) {
        this.secret = secret;
        this.salt = salt;
        this.iv = new IvParameterSpec(iv);
        this.random = random;
    }

    public static CipherParams create(String secret, String salt, byte[] iv) throws NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException when the platform lacks a SHA1PRNG provider,
        // and create passes that on to its caller.
        return new CipherParams(secret, salt, iv, SecureRandom.getInstance("SHA1PRNG"));
    }

    public StringCipher build() {
        return new StringCipher(this);
    }

    public String getSecret() {
        return secret;
    }

    public String getSalt() {
        return salt;
    }

    public String getCharset() {
        return "UTF-8";
    }

    public IvParameterSpec getIv() {
        return iv;
    }

    public SecureRandom getRandom() {
        return random;
    }

    public String getTransformation() {
        return "AES/CBC/PKCS5Padding";
    }

    public String getAlgorithm() {
        return "PBKDF2WithHmacSHA1";
    }

    public String getDigestAlgorithm() {
        return "SHA-256";
    }

    public int getIterations() {
        return 1000;
    }

    /**
     * In bits, as PBEKeySpec takes it.
     */
    public int getKeyLength() {
        return 256;
    }

    public int getBase64Flags() {
        return Base64.NO_WRAP;
    }
}
