package com.telbelor.pkeytool;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Map;

/**
 * A few convenience methods that are fairly generically useful to assorted
 * PKeyTool commands.
 */
public final class Utils {
	/** The different hexadecimal digits */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** Outputs to stderr the specified prompt and returns the user's response */
	public static String promptFor(String prompt) throws IOException {
		System.err.print(prompt);

		// The line is read a byte at a time, so nothing past it is taken from standard input and
		// later prompts still get their own piped answers. End of input counts as an empty answer.
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = System.in.read()) >= 0 && c != '\n')
			line.write(c);

		String response = line.toString();
		if (response.endsWith("\r"))
			response = response.substring(0, response.length() - 1);

		return response;
	}

	/** Keep asking the user for the prompted input until they provide some (at most attempts times) */
	public static String promptFor(String prompt, int attempts)
			throws IOException, PKeyToolException {
		for (int i = 0; i < attempts; i++) {
			String result = promptFor(prompt);
			if (result.length() > 0)
				return result;
		}
		throw new PKeyToolException("Too many failures - try later");
	}

	/**
	 * Saves a keystore file to a filename specified within the provided map's
	 * "-keystore" value.
	 */
	public static void saveKeyStore(KeyStore keystore, Map params)
			throws Exception {
		String ksf = (String) params.get("-keystore");
		// Callers must have opened the store with a password first, since that step puts
		// "-storepass" into the map.
		char[] stchars = ((String) params.get("-storepass")).toCharArray();
		FileOutputStream out = new FileOutputStream(ksf);
		keystore.store(out, stchars);
		out.flush();
		out.close();
	}

	/**
	 * Returns a keystore (of the specified keystore type or JKS by default).
	 * Given the keystore filename, on whether a password is required, and
	 * whether to force creation.
	 */
	public static KeyStore openKeyStore(Map params, boolean reqPass,
			boolean forceCreate) throws Exception {
		String storefile = (String) params.get("-keystore");

		char[] stchars = null;
		if (reqPass) {
			String stpass = (String) params.get("-storepass");

			if (stpass == null) {
				stpass = promptFor("Enter keystore password:  ", 3);
				// The prompted password is saved into params so later steps (key recovery, saving)
				// reuse it without asking again.
				params.put("-storepass", stpass);
			}

			if (stpass.length() == 0)
				throw new PKeyToolException("No password was entered.");

			stchars = stpass.toCharArray();
		}

		if (storefile == null) {
			storefile = System.getProperty("user.home") + "/.keystore";
			// The default path is written back so saveKeyStore writes to the same file that was
			// read.
			params.put("-keystore", storefile);
		}

		String storetype = (String) params.get("-storetype");
		if (storetype == null)
			storetype = "JKS";

		KeyStore ks = KeyStore.getInstance(storetype);

		try (FileInputStream fis = new FileInputStream(storefile)) {
			ks.load(fis, stchars);

		} catch (FileNotFoundException e) {
			if (!forceCreate)
				throw e;
			// Loading from null initializes an empty keystore, only when creation is allowed.
			ks.load(null, stchars);
		}

		return ks;
	}

	/**
	 * Returns the fingerprint of the supplied certificate, using the specified
	 * algorithm
	 */
	public static String getFingerprint(Certificate certificate, String type)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest msgDigest = MessageDigest.getInstance(type);
		byte[] digest = msgDigest.digest(certificate.getEncoded());
		// Each byte becomes two hex digits plus a colon except the last, e.g. 16 MD5 bytes give 47
		// characters.
		char[] chars = new char[3 * digest.length - 1];
		int pos = 0;

		for (int i = 0; i < digest.length; i++) {
			if (i > 0)
				chars[pos++] = ':';
			chars[pos++] = HEX_DIGITS[(digest[i] >>> 4) & 0xF];
			chars[pos++] = HEX_DIGITS[digest[i] & 0xF];
		}

		return new String(chars);
	}

	public static void writeArmored(PrintStream out, byte[] data, String suffix,
			int lineLen) {
		out.println("-----BEGIN " + suffix + "-----");

		String encoded = new String(Base64.encode(data));

		int start = 0;

		// Lines are cut every lineLen characters, the last may be shorter; empty data prints only
		// the BEGIN and END lines.
		while (start < encoded.length()) {
			int end = start + lineLen;
			out.println(encoded.substring(start, Math.min(end, encoded
					.length())));
			start = end;
		}

		out.println("-----END " + suffix + "-----");
	}

	/**
	 * Reads an armored, base64-encoded data element. Assumes ASCII-based
	 * separators (hyphen) used in PEM formatted encoding - no promise is made
	 * that this will work with any other armoring
	 */
	public static byte[] readArmored(InputStream in, String suffix)
			throws PKeyToolException, IOException {
		String beginMarker = "-----BEGIN " + suffix + "-----";
		byte[] beginMarkerBytes = beginMarker.getBytes();
		String endMarker = "-----END " + suffix + "-----";
		int data;
		ByteArrayOutputStream bArr = new ByteArrayOutputStream();

		while ((data = in.read()) >= 0) {
			bArr.write(data);
		}

		byte[] contents = bArr.toByteArray();

		boolean havePrefix = true;

		// The BEGIN line must start at the very first byte; leading whitespace makes the whole
		// input be treated as raw DER.
		for (int i = 0; i < beginMarkerBytes.length; i++)
			if (!(i < contents.length && contents[i] == beginMarkerBytes[i])) {
				havePrefix = false;
				break;
			}

		if (!havePrefix)
			// no prefix...we're good as is
			return contents;

		String block = new String(contents);

		int startData = beginMarker.length();
		// The END marker is searched for after the BEGIN marker; whitespace between them is
		// removed by strip before decoding.
		int endData = block.indexOf(endMarker, startData);

		if (endData < 0)
			throw new PKeyToolException("Was expecting: " + endMarker);

		return Base64.decode(Base64.strip(block.substring(startData, endData)
				.toCharArray()));
	}
}
