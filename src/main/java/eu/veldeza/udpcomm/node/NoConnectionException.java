/*
 * Checked exception thrown when setup or reconnect cannot reach the server or the peer.
 */
package eu.veldeza.udpcomm.node;

public class NoConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoConnectionException(String message) {
		super(message);
	}
}
