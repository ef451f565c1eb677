package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes the ciphers of the stored formats from their passphrases. A passphrase gives a 128-bit
 * AES key: the first 16 bytes of the SHA-256 digest of its UTF-8 bytes. A backup archive stores no
 * IV, so its IV is the last 16 bytes of that digest.
 */
public final class CipherFactory {

	private static final int KEY_LENGTH = 16;

	private static final int IV_LENGTH = 16;

	private CipherFactory() {
	}

	static byte[] digest(String passphrase) {
		if (passphrase == null)
			throw new NullPointerException("passphrase null");
		try {
			return MessageDigest.getInstance("SHA-256")
					.digest(passphrase.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] deriveKey(String passphrase) {
		return Arrays.copyOf(digest(passphrase), KEY_LENGTH);
	}

	/**
	 * The cipher of a backup archive, keyed by the archive's passphrase.
	 */
	public static AesCipher getCipher(String passphrase) {
		byte[] digest = digest(passphrase);
		return new AesCipher(Arrays.copyOf(digest, KEY_LENGTH),
				Arrays.copyOfRange(digest, KEY_LENGTH, KEY_LENGTH + IV_LENGTH));
	}

	/**
	 * The decoder of encoded example rows. Each row is a 16-byte IV followed by the row's UTF-8
	 * text encrypted with AES/CBC/PKCS5Padding under the key of the add-on's cipher key.
	 */
	public static ObjectStringifier getConverter(String cipherKey) {
		final SecretKeySpec key = new SecretKeySpec(deriveKey(cipherKey), "AES");
		return blob -> {
			if (blob == null || blob.length <= IV_LENGTH)
				throw new IllegalStateException("encoded row too short");
			try {
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(blob, 0, IV_LENGTH));
				byte[] text = cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
				return new String(text, StandardCharsets.UTF_8);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Unable to decode row", e);
			}
		};
	}
}
