import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes example rows the way crypto.CipherFactory.getConverter decodes them: each line of stdin
 * becomes one hex line on stdout, a random 16-byte IV followed by the line's UTF-8 text encrypted with
 * AES/CBC/PKCS5Padding under the first 16 bytes of the SHA-256 digest of the cipher key (args[0]).
 * Run by build.py as {@code java EncodeRows.java KEY}.
 */
public class EncodeRows {
	public static void main(String[] args) throws Exception {
		final byte[] digest = MessageDigest.getInstance("SHA-256").digest(args[0].getBytes(StandardCharsets.UTF_8));
		final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		final SecureRandom random = new SecureRandom();
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			final byte[] iv = new byte[16];
			random.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			final byte[] text = cipher.doFinal(line.getBytes(StandardCharsets.UTF_8));
			System.out.println(HexFormat.of().formatHex(iv) + HexFormat.of().formatHex(text));
		}
	}
}
