package crypto;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, for a given key and initialisation vector. Streams are
 * encrypted and decrypted as they are read or written.
 */
public class AesCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec key;

    private final IvParameterSpec iv;

    /**
     * @param key 16, 24 or 32 bytes
     * @param iv 16 bytes
     */
    public AesCipher(byte[] key, byte[] iv) {
        this.key = new SecretKeySpec(key, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    private Cipher init(int mode) {
        try {
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, iv);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to init cipher", e);
        }
    }

    /**
     * Closing the returned stream writes the final block and closes out.
     */
    public CipherOutputStream encryptStream(OutputStream out) {
        return new CipherOutputStream(out, init(Cipher.ENCRYPT_MODE));
    }

    public CipherInputStream decrypt(InputStream in) {
        return new CipherInputStream(in, init(Cipher.DECRYPT_MODE));
    }
}
