package com.telbelor.pkeytool;

/** Used to signal some sort of error (at least to a degree beyond what is expected to be solveable by the system down deep) */
public class PKeyToolException extends Exception {
	/** Construct a new exception with the specified error message */
	public PKeyToolException(String error) {
		// The message is printed alone by main, without a stack trace.
		super(error);
	}
}
