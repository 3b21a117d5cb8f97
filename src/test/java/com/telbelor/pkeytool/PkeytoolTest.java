package com.telbelor.pkeytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives pkeytool through main, as its users do, on keystores in a temporary
 * folder.
 */
public class PkeytoolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String err;

	/** Runs main with the given standard input and returns what it wrote to standard output */
	private byte[] run(String stdin, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out, errOut = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			pkeytool.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(errOut);
		}
		err = e.toString();
		return o.toByteArray();
	}

	private String resource(String name) throws Exception {
		return new File(getClass().getResource("/" + name).toURI()).getPath();
	}

	private String keystore() {
		return new File(tmp.getRoot(), "ks").getPath();
	}

	private void importKey(String key, String cert, String alias, String keypass) throws Exception {
		run("", "-importkey", "-keyfile", resource(key), "-certfile", resource(cert),
				"-keystore", keystore(), "-storepass", "secret1", "-alias", alias, "-keypass", keypass);
	}

	private KeyStore load() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore())) {
			ks.load(in, "secret1".toCharArray());
		}
		return ks;
	}

	private Certificate cert(String name) throws Exception {
		try (InputStream in = new FileInputStream(resource(name))) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@Test
	public void usageAndOptionErrors() {
		run("");
		assertTrue(err.contains("pkeytool usage:"));
		assertTrue(err.contains("-exportkey   [-keystore <keystore>]"));
		assertTrue(err.contains("-importkey   -keyfile <keyfile> -certfile <certfile>"));
		assertTrue(err.contains("-list        [-v | -rfc]"));

		run("", "-list", "-bogus");
		assertEquals("Illegal option: -bogus", err.trim());
		run("", "-list", "-alias");
		assertEquals("Option requires an argument: -alias", err.trim());
	}

	@Test
	public void importPemRsaAndDerDsaIntoNewKeystore() throws Exception {
		assertFalse(new File(keystore()).exists());
		importKey("rsa.pem", "rsa.crt", "mykey", "secret1");
		importKey("dsa.der", "dsa.crt", "dsakey", "secret1");

		KeyStore ks = load();
		assertTrue(ks.isKeyEntry("mykey"));
		assertEquals("RSA", ks.getKey("mykey", "secret1".toCharArray()).getAlgorithm());
		assertEquals(cert("rsa.crt"), ks.getCertificate("mykey"));
		assertTrue(ks.isKeyEntry("dsakey"));
		assertEquals("DSA", ks.getKey("dsakey", "secret1".toCharArray()).getAlgorithm());
		assertEquals(cert("dsa.crt"), ks.getCertificate("dsakey"));
	}

	@Test
	public void importErrors() throws Exception {
		run("", "-importkey", "-certfile", resource("rsa.crt"));
		assertEquals("Must specify -keyfile", err.trim());
		run("", "-importkey", "-keyfile", resource("rsa.pem"));
		assertEquals("Must specify -certfile", err.trim());

		File bad = tmp.newFile("bad.pem");
		Files.write(bad.toPath(), "-----BEGIN PRIVATE KEY-----\nMIIB\n".getBytes());
		run("", "-importkey", "-keyfile", bad.getPath(), "-certfile", resource("rsa.crt"),
				"-keystore", keystore(), "-storepass", "secret1", "-keypass", "secret1");
		assertEquals("Was expecting: -----END PRIVATE KEY-----", err.trim());
	}

	@Test
	public void importPasswordsFromPrompts() throws Exception {
		run("\n", "-importkey", "-keyfile", resource("rsa.pem"), "-certfile", resource("rsa.crt"),
				"-keystore", keystore(), "-storepass", "secret1");
		assertTrue(err.contains("(RETURN if same as keystore password)"));
		assertEquals("RSA", load().getKey("mykey", "secret1".toCharArray()).getAlgorithm());

		// Both answers piped at once: each prompt gets its own line
		run("secret1\nkeypw\n", "-importkey", "-keyfile", resource("dsa.der"), "-certfile",
				resource("dsa.crt"), "-keystore", keystore(), "-alias", "dsakey");
		assertEquals("DSA", load().getKey("dsakey", "keypw".toCharArray()).getAlgorithm());
	}

	@Test
	public void exportDerAndRfc() throws Exception {
		importKey("dsa.der", "dsa.crt", "mykey", "secret1");
		byte[] pkcs8 = Files.readAllBytes(new File(resource("dsa.der")).toPath());

		File der = new File(tmp.getRoot(), "out.der");
		run("", "-exportkey", "-keystore", keystore(), "-storepass", "secret1", "-file", der.getPath());
		assertArrayEquals(pkcs8, Files.readAllBytes(der.toPath()));

		File none = new File(tmp.getRoot(), "none.der");
		run("", "-exportkey", "-keystore", keystore(), "-storepass", "secret1", "-alias", "nokey",
				"-file", none.getPath());
		assertEquals("Alias <nokey> has no key entry", err.trim());
		assertFalse(none.exists());

		String[] lines = new String(run("", "-exportkey", "-rfc", "-keystore", keystore(),
				"-storepass", "secret1")).split("\r?\n");
		assertEquals("-----BEGIN PRIVATE KEY-----", lines[0]);
		assertEquals("-----END PRIVATE KEY-----", lines[lines.length - 1]);
		StringBuilder body = new StringBuilder();
		for (int i = 1; i < lines.length - 1; i++) {
			if (i < lines.length - 2)
				assertEquals(76, lines[i].length());
			body.append(lines[i]);
		}
		assertArrayEquals(pkcs8, java.util.Base64.getDecoder().decode(body.toString()));
	}

	@Test
	public void exportKeyPasswordFromPrompt() throws Exception {
		importKey("dsa.der", "dsa.crt", "other", "otherpw");
		byte[] pkcs8 = Files.readAllBytes(new File(resource("dsa.der")).toPath());

		assertArrayEquals(pkcs8, run("otherpw\n", "-exportkey", "-keystore", keystore(),
				"-storepass", "secret1", "-alias", "other"));
		assertTrue(err.contains("Enter key password for <other>"));

		assertEquals(0, run("\n\n\n", "-exportkey", "-keystore", keystore(),
				"-storepass", "secret1", "-alias", "other").length);
		assertTrue(err.endsWith("Too many failures - try later" + System.lineSeparator()));
	}

	/** Two key entries made by -importkey with no -storetype, and one trusted certificate entry */
	private void listStore() throws Exception {
		importKey("rsa.pem", "rsa.crt", "mykey", "secret1");
		importKey("dsa.der", "dsa.crt", "dsakey", "secret1");
		KeyStore ks = load();
		ks.setCertificateEntry("trusted", cert("rsa.crt"));
		try (FileOutputStream out = new FileOutputStream(keystore())) {
			ks.store(out, "secret1".toCharArray());
		}
	}

	@Test
	public void listShortForm() throws Exception {
		listStore();
		String out = new String(run("", "-list", "-keystore", keystore()));
		String date = new SimpleDateFormat("MMM d, yyyy").format(load().getCreationDate("mykey"));
		assertTrue(out.contains("mykey, " + date + ", keyEntry\n"
				+ "Certificate fingerprint (MD5): 29:FB:0F:9B:C7:87:C9:1C:7F:21:7B:01:B6:52:C1:12\n"));
		assertTrue(out.contains("dsakey, " + date + ", keyEntry\n"
				+ "Certificate fingerprint (MD5): 81:6B:91:84:68:7F:01:1B:C4:E4:B7:E6:5B:85:22:AE\n"));
		String notice = "* Ignored 1 trustedCertEntry records; use keytool to view them. *";
		String stars = notice.replaceAll(".", "*");
		assertTrue(out.endsWith(stars + "\n" + notice + "\n" + stars + "\n"));
	}

	@Test
	public void listVerboseAndRfc() throws Exception {
		listStore();
		String out = new String(run("", "-list", "-v", "-keystore", keystore()));
		assertTrue(out.contains("Owner: O=pkeytool, CN=RSA Test\nIssuer: O=pkeytool, CN=RSA Test\n"
				+ "Serial number: 3e1423763394e5adbd8c0233d26e13a4436698f3\nValid from: "));
		assertTrue(out.contains("MD5:  29:FB:0F:9B:C7:87:C9:1C:7F:21:7B:01:B6:52:C1:12\n"
				+ "         SHA1: D7:AD:E7:A2:30:5F:CC:D1:A2:00:FF:98:C3:A3:4E:2C:66:71:E9:CF\n"));
		String stars = "*******************************************\n";
		String separator = "\n\n" + stars + stars + "\n\n";
		assertEquals(out.indexOf(separator), out.lastIndexOf(separator));
		assertTrue(out.indexOf(separator) > out.lastIndexOf("Alias name: "));

		out = new String(run("", "-list", "-rfc", "-alias", "dsakey", "-keystore", keystore()));
		assertFalse(out.contains("mykey"));
		String beginLine = "-----BEGIN CERTIFICATE-----\n";
		int begin = out.indexOf(beginLine);
		int end = out.indexOf("-----END CERTIFICATE-----\n");
		assertTrue(out.startsWith("Alias name: dsakey\n") && begin > 0 && end > begin);
		assertArrayEquals(cert("dsa.crt").getEncoded(), java.util.Base64.getMimeDecoder().decode(
				out.substring(begin + beginLine.length(), end)));

		run("", "-list", "-v", "-rfc", "-keystore", keystore());
		assertEquals("Must not specify both -v and -rfc with 'list' command", err.trim());
	}
}
