package com.fc2.pow2p.pgnet;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the application's errors to the server's log.
 */
public class PGLog {
	
	private static final Logger LOGGER = Logger.getLogger("com.fc2.pow2p.pgnet");
	
	/**
	 * Logs an error with its cause.
	 * @param message what failed
	 * @param t the cause
	 */
	public static void error(String message, Throwable t) {
		LOGGER.log(Level.SEVERE, message, t);
	}
	
	/**
	 * the class hides constructor.
	 */
	private PGLog(){
	}
}
