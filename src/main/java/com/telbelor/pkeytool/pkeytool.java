/*
 * Parses the command line into one sub-command and a map of options, then runs that command with
 * the map. Each registered command adds its name and its option names to shared lookup tables, so
 * parsing an option does not depend on which command is chosen. Without a command token, the usage
 * text of every registered command is printed instead.
 */
package com.telbelor.pkeytool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages the conversion of a command-line request into its appropriate command
 * parts. It also manages the dispatching of the requests to various known
 * commands. A small number of sub-commands are currently understood.
 */
public final class pkeytool {
	/**
	 * Insertion order is kept, so usage lists the commands in the order they were registered.
	 */
	private final Map COMMAND_MAP = new LinkedHashMap();

	/**
	 * Holds the union over all commands, so, for example, -keypass is accepted alongside -list.
	 */
	private final Set PARAMS_WITHARGS_SET = new HashSet();

	private final Set PARAMS_NOARGS_SET = new HashSet();

	private final String[] ARGS;

	public static void main(String[] args) {
		try {
			new pkeytool(args).run();

		} catch (PKeyToolException e) {
			System.err.println(e.getMessage());

		} catch (Exception e) {
			System.err.println("pkeytool error: " + e);
			e.printStackTrace();
		}
	}

	public pkeytool(String[] args) {
		ARGS = args;
		addCommand(new ExportKeyCommand());
		addCommand(new ImportKeyCommand());
		addCommand(new ListCommand());
	}

	public void addCommand(Command command) {
		COMMAND_MAP.put(command.getName(), command);
		PARAMS_WITHARGS_SET.addAll(Arrays.asList(command.getParamsWithArgs()));
		PARAMS_NOARGS_SET.addAll(Arrays.asList(command.getParamsWithoutArgs()));
	}

	public void run() throws Exception {
		Map params = new HashMap();
		Command cmd = null;

		for (int i = 0; i < ARGS.length; i++) {
			Command tmp = (Command) COMMAND_MAP.get(ARGS[i]);

			// A command token may appear anywhere among the options; if several appear, the last
			// one is run.
			if (tmp != null)
				cmd = tmp;
			else if (PARAMS_WITHARGS_SET.contains(ARGS[i])) {
				// The value is consumed by advancing i, so a value such as -list is stored as a
				// value rather than treated as a command.
				if ((i + 1) < ARGS.length)
					params.put(ARGS[i], ARGS[++i]);
				else
					throw new PKeyToolException("Option requires an argument: "
							+ ARGS[i]);
			} else if (PARAMS_NOARGS_SET.contains(ARGS[i])) {
				// Flags map to an empty string, and commands test them only for presence.
				params.put(ARGS[i], "");
			} else {
				throw new PKeyToolException("Illegal option: " + ARGS[i]);
			}
		}

		if (cmd == null) {
			usage();
		} else {
			cmd.run(params);
		}
	}

	private final void usage() {
		System.err.println("pkeytool usage:");
		System.err.println();
		Iterator i = COMMAND_MAP.values().iterator();

		while (i.hasNext()) {
			Command c = (Command) i.next();
			c.printHelp(System.err);
			System.err.println();
		}
	}
}
