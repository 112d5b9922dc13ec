/*
 * Sizes and timeouts shared by the node code; the values it passes to setSoTimeout are in
 * milliseconds.
 */
package eu.veldeza.udpcomm.common;

public class Constants {

    /**
     * Added to the identifier when the node asks the server for proxy mode, e.g. "abc" becomes
     * "abc:proxy".
     */
    public static final String PROXY_MODE_SUFFIX = ":proxy";

    /**
     * 256 KiB receive buffer for payload datagrams; a longer datagram is cut to this size.
     */
    public static final int CONTENT_BUFFER_SIZE = 256 * 1024;

    public static final long TIMEOUT_CONNECTION_MILLISECONDS = 5000;

	public static final int PUNSH_NAT_WAITTIME = 1000;
	
	public static final int SERVER_RESPONSE_TIMEOUT = 1000 * 10;

	public static final int INITIAL_CONNECT_TO_CONNECTION_SERVER_TIMEOUT = 1000;

	public static final int RECOGNIZE_LOST_CONNECTION_TIMEOUT = 1000;

	public static final int QUIT_IF_NOT_USED_TIMEOUT = 5 * 60 * 1000;

	public static final int QUIT_AFTER_TO_LONG_BREAK = 30 * 1000;
}
