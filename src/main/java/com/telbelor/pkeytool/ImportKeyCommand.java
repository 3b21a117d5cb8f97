/*
 * Builds a keystore key entry from a private key file and an X.509 certificate file, then writes
 * the keystore back to disk. The key file may be PEM-armored or raw bytes, and its PKCS#8 contents
 * are parsed as DSA first and as RSA if that fails. The store requires a password and is created
 * empty if its file is absent. saveKeyStore later reuses the -keystore and -storepass values that
 * openKeyStore filled into params.
 */
package com.telbelor.pkeytool;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;

/**
 * Implements the "-importkey" command
 */
public class ImportKeyCommand implements Command {
	public void run(Map params) throws Exception {
		String keyfile = (String) params.get("-keyfile");
		if (keyfile == null)
			throw new PKeyToolException("Must specify -keyfile");

		String certfile = (String) params.get("-certfile");
		if (certfile == null)
			throw new PKeyToolException("Must specify -certfile");

		KeyStore ks = Utils.openKeyStore(params, true, true);

		String a = (String) params.get("-alias");
		if (a == null)
			a = "mykey";

		String keypass = (String) params.get("-keypass");

		if (keypass == null) {
			System.err.println("Enter key password for <" + a + ">");
			keypass = Utils
					.promptFor("        (RETURN if same as keystore password):  ");
			// An empty answer reuses the store password, which openKeyStore has already placed in
			// params.
			if (keypass.length() == 0) {
				keypass = (String) params.get("-storepass");
			}
		}
		char[] keypassChars = keypass.toCharArray();

		byte[] privKey;
		try (FileInputStream kin = new FileInputStream(keyfile)) {
			// readArmored returns the whole file unchanged when it does not start with the BEGIN
			// PRIVATE KEY line, so unarmored files are accepted too.
			privKey = Utils.readArmored(kin, "PRIVATE KEY");
		}

		PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(privKey);
		KeyFactory factory = KeyFactory.getInstance("DSA");
		PrivateKey pk;

		try {
			pk = factory.generatePrivate(privSpec);
		} catch (InvalidKeySpecException e) {
			factory = KeyFactory.getInstance("RSA");
			pk = factory.generatePrivate(privSpec);
		}

		Certificate cert;
		try (FileInputStream in = new FileInputStream(certfile)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = cf.generateCertificate(in);
		}
		// The certificate becomes a one-element chain, and an existing entry under the alias is
		// replaced.
		ks.setKeyEntry(a, pk, keypassChars, new Certificate[] { cert });
		Utils.saveKeyStore(ks, params);
	}

	public String getName() {
		return "-importkey";
	}

	public String[] getParamsWithArgs() {
		return new String[] { "-keystore", "-storepass", "-alias", "-keypass",
				"-keyfile", "-certfile", "-storetype" };
	}

	public String[] getParamsWithoutArgs() {
		return new String[0];
	}

	public void printHelp(PrintStream out) {
		out.println("-importkey   -keyfile <keyfile> -certfile <certfile>");
		out
				.println("             [-keystore <keystore>] [-storepass <storepass>]");
		out.println("             [-alias <alias>] [-keypass <keypass>] [-storetype <storetype>]");
	}
}
