/*
 * Exports the private key stored under one keystore alias to a named file or to standard output.
 * The output is either the raw encoded bytes or base64 text between BEGIN and END PRIVATE KEY
 * lines. The keystore is opened through Utils and requires a store password. That store password
 * is tried as the key password before the user is prompted for one.
 */
package com.telbelor.pkeytool;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Map;

/**
 * Implements the "-exportkey" command
 */
public class ExportKeyCommand implements Command {
	public void run(Map params) throws Exception {
		boolean armoring = (params.get("-rfc") != null);

		KeyStore ks = Utils.openKeyStore(params, true, false);

		String a = (String) params.get("-alias");
		if (a == null)
			a = "mykey";

		Key key;
		String keypass = (String) params.get("-keypass");
		// With no -keypass, the store password is tried first. openKeyStore has already put it
		// into params, prompting for it if it was not given, so this lookup is not null here.
		if (keypass == null) {
			char[] stchars = ((String) params.get("-storepass"))
					.toCharArray();
			try {
				key = ks.getKey(a, stchars);
			} catch (UnrecoverableKeyException e) {
				key = ks.getKey(a, Utils
						.promptFor("Enter key password for <" + a + ">", 3)
						.toCharArray());
			}
		} else
			key = ks.getKey(a, keypass.toCharArray());

		// getKey gives null for an alias that is missing or holds no key; this is reported before
		// any output file is created.
		if (key == null)
			throw new PKeyToolException("Alias <" + a + "> has no key entry");

		PrintStream out;
		String file = (String) params.get("-file");
		FileOutputStream fout = null;

		if (file != null) {
			fout = new FileOutputStream(file);
			out = new PrintStream(fout, true);

		} else {
			out = System.out;
		}

		try {
			if (armoring) {
				Utils.writeArmored(out, key.getEncoded(), "PRIVATE KEY", 76);
			} else {
				out.write(key.getEncoded());
				out.flush();
			}
		} finally {
			// Only a stream opened here is closed; System.out is left open.
			if (fout != null)
				fout.close();
		}
	}

	public String getName() {
		return "-exportkey";
	}

	public String[] getParamsWithArgs() {
		return new String[] { "-keystore", "-storepass", "-alias", "-keypass",
				"-file", "-storetype" };
	}

	public String[] getParamsWithoutArgs() {
		return new String[] { "-rfc" };
	}

	public void printHelp(PrintStream out) {
		out
				.println("-exportkey   [-keystore <keystore>] [-storepass <storepass>]");
		out
				.println("             [-alias <alias>] [-keypass <keypass>]");
		out.println("             [-file < file>] [-rfc] [-storetype <storetype>]");
	}
}
