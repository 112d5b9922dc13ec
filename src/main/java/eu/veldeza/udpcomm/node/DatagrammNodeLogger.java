/*
 * Sends the node's messages to one java.util.logging logger; finest messages appear only if that
 * logger's level is lowered.
 */
package eu.veldeza.udpcomm.node;

import java.util.logging.Logger;

public class DatagrammNodeLogger {

	private static final Logger LOG = Logger.getLogger("DatagrammNode");
	
	public static void logSevere(String message) {
		LOG.severe(message);
	}
    
	public static void logFinest(String message) {
		LOG.finest(message);
	}

	public static void logInfo(String message) {
		LOG.info(message);
	}
}
