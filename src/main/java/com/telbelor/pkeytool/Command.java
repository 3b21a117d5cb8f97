package com.telbelor.pkeytool;

import java.io.PrintStream;
import java.util.Map;

/**
 * Common interface for pkeytool sub-commands. A command should be associated
 * with a single sub-command name and various parameters to define how they are
 * provided and should an informative help message if asked to do so.
 */
public interface Command {
	/**
	 * The map holds option names such as "-alias" mapped to their values; options that take no
	 * argument are present with an empty string value.
	 */
	public void run(Map params) throws Exception;

	public String getName();

	public String[] getParamsWithArgs();

	public String[] getParamsWithoutArgs();

	public void printHelp(PrintStream out);
}
