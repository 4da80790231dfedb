// Stand-in: the platform's encryption of stored secrets, as a reversible encoding with a marker prefix.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
	private static final String PREFIX = "{enc}";

	private Encrypters() {
	}

	public static String encode(String plain) {
		return plain == null ? null : PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean isEncrypted(String value) {
		return value != null && value.startsWith(PREFIX);
	}

	public static String decode(String value) {
		if (!isEncrypted(value)) {
			return value;
		}
		return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
