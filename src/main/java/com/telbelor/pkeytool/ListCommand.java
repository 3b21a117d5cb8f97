/*
 * Prints the key entries of a keystore, either all of them or only the one named by -alias. Each
 * entry is shown in a short form, in a verbose form with certificate details, or with each chain
 * certificate PEM-armored. The store is opened without requiring a password and must already
 * exist. Entries that are not key entries are only counted, and a starred banner reports that
 * count at the end.
 */
package com.telbelor.pkeytool;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

/**
 * Implements the "-list" command.
 */
public class ListCommand implements Command {
	/**
	 * Formats creation dates as an abbreviated month, the day and a four-digit year.
	 */
	private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

	public void run(Map params) throws Exception {
		boolean verbose = (params.get("-v") != null);
		boolean rfc = (params.get("-rfc") != null);

		if (verbose && rfc)
			throw new PKeyToolException(
					"Must not specify both -v and -rfc with 'list' command");

		String a = (String) params.get("-alias");

		KeyStore ks = Utils.openKeyStore(params, false, false);

		// Counts aliases skipped because they are not key entries; with -alias this is at most
		// one.
		int certEntries = 0;

		if (a == null) {
			Enumeration aliases = ks.aliases();
			boolean first = true;

			while (aliases.hasMoreElements()) {
				String p = (String) aliases.nextElement();

				if (ks.isKeyEntry(p)) {
					printInfo(ks, p, verbose, rfc, first);
					// Only the first key entry printed gets first set to true, so printInfo emits
					// its separator after every later entry.
					first = false;
				} else
					certEntries++;
			}

		} else {
			if (ks.isKeyEntry(a))
				printInfo(ks, a, verbose, rfc, true);
			else
				certEntries++;
		}

		if (certEntries != 0) {
			char[] chars = (  "* Ignored " + certEntries
					+ " trustedCertEntry records; use keytool to view them. *")
					.toCharArray();
			// The star lines are as long as the message, so the banner frames it exactly.
			char[] stars = new char[chars.length];
			Arrays.fill(stars, '*');
			System.out.println(stars);
			System.out.println(chars);
			System.out.println(stars);
		}
	}

	public String getName() {
		return "-list";
	}

	public String[] getParamsWithArgs() {
		return new String[] { "-keystore", "-alias", "-storetype" };
	}

	public String[] getParamsWithoutArgs() {
		return new String[] { "-v", "-rfc" };
	}

	public void printHelp(PrintStream out) {
		out
				.println("-list        [-v | -rfc] [-keystore <keystore>] [-alias <alias>]");
		out.println("             [-storetype <storetype>]");
	}

	private void printInfo(KeyStore ks, String alias, boolean verbose,
			boolean rfc, boolean first) throws Exception {
		// The short form shows only the MD5 fingerprint of the entry's first certificate, which is
		// what getCertificate returns for a key entry.
		if (!verbose && !rfc) {
			Certificate cert = ks.getCertificate(alias);
			String created = format.format(ks.getCreationDate(alias));
			System.out.println(alias + ", " + created + ", " + "keyEntry");
			System.out.println("Certificate fingerprint (MD5): "
					+ Utils.getFingerprint(cert, "MD5"));

		} else {
			Certificate[] certs = ks.getCertificateChain(alias);
			String created = format.format(ks.getCreationDate(alias));
			System.out.println("Alias name: " + alias);
			System.out.println("Creation date: " + created);
			System.out.println("Entry type: " + "keyEntry");
			System.out.println("Certificate chain length: " + certs.length);

			for (int j = 0; j < certs.length; j++) {
				// Every chain certificate must be X.509; any other type makes this cast throw
				// ClassCastException.
				X509Certificate x = (X509Certificate) certs[j];
				System.out.println("Certificate[" + (j + 1) + "]:");

				if (rfc)
					Utils.writeArmored(System.out, x.getEncoded(),
							"CERTIFICATE", 76);
				else {
					System.out.println("Owner: " + x.getSubjectDN());
					System.out.println("Issuer: " + x.getIssuerDN());
					// The serial number is shown in hexadecimal; for example, 255 prints as ff.
					System.out.println("Serial number: "
							+ x.getSerialNumber().toString(16));
					System.out.println("Valid from: " + x.getNotBefore()
							+ " until: " + x.getNotAfter());
					System.out.println("Certificate fingerprints:");
					System.out.println("         MD5:  "
							+ Utils.getFingerprint(x, "MD5"));
					System.out.println("         SHA1: "
							+ Utils.getFingerprint(x, "SHA1"));
				}
			}

			// The separator follows the entry's output and appears only in verbose or rfc mode.
			if (!first) {
				System.out.println();
				System.out.println();
				System.out.println("*******************************************");
				System.out.println("*******************************************");
				System.out.println();
				System.out.println();
			}
		}
	}
}
