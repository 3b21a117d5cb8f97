package com.telbelor.pkeytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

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
		ks.load(new FileInputStream(keystore()), "secret1".toCharArray());
		return ks;
	}

	private Object cert(String name) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(
				new FileInputStream(resource(name)));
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
	public void importEmptyKeyPasswordAnswerUsesStorePassword() throws Exception {
		run("\n", "-importkey", "-keyfile", resource("rsa.pem"), "-certfile", resource("rsa.crt"),
				"-keystore", keystore(), "-storepass", "secret1");
		assertTrue(err.contains("(RETURN if same as keystore password)"));
		assertEquals("RSA", load().getKey("mykey", "secret1".toCharArray()).getAlgorithm());
	}

	@Test
	public void exportDerAndRfc() throws Exception {
		importKey("dsa.der", "dsa.crt", "mykey", "secret1");
		byte[] pkcs8 = Files.readAllBytes(new File(resource("dsa.der")).toPath());

		File der = new File(tmp.getRoot(), "out.der");
		run("", "-exportkey", "-keystore", keystore(), "-storepass", "secret1", "-file", der.getPath());
		assertArrayEquals(pkcs8, Files.readAllBytes(der.toPath()));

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
}
