/*
 * Sets up a UDP link to a peer through a rendezvous server, keeps it alive and delivers received
 * datagrams to a callback. initCommunication sends the identifier to the server, reads the peer's
 * "host:port" from the reply, and then sends "*" probes from the same socket until the peer
 * answers. It tries the reported port first, then a small range of ports above it, and finally
 * asks the server again in proxy mode and uses whatever address the server returns. A receiver
 * thread then reads the shared socket, and when it hears nothing for a while it repeats the method
 * that worked. initDirectIPCommunication skips the server and listens on a second socket.
 */
package eu.veldeza.udpcomm.node;

import eu.veldeza.udpcomm.common.ConnectionType;
import eu.veldeza.udpcomm.common.Constants;
import eu.veldeza.udpcomm.common.NodeAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * node, the connection type and the flags are volatile because the receiver thread reads and
 * changes them while the caller's thread sends.
 */
public class DatagrammNode {

	/**
	 * 100 bytes holds the server's "host:port" reply and the one-byte probes; a longer datagram is
	 * cut off.
	 */
	private static final int BYTE_RECEIVE_BUFFER_SIZE = 100;

	private IDatagrammNodeCallback listener;
	/**
	 * Target of sendToNode: the peer, or in proxy mode the address the server returned.
	 */
	private volatile NodeAddress node;

	private DatagramSocket socket;
	private volatile DatagramSocket receiverSocket;
	/**
	 * Loop condition of both receiver threads; only closeConnection clears it.
	 */
	private volatile boolean communicationReceiverThreadActive = false;
	/**
	 * False while the receiver thread reconnects; lostConnection keeps trying until reconnect sets
	 * it again.
	 */
	private volatile boolean connectionAlive = false;

	private String identifier;
	private InetAddress communicationServerAddress;
	private int communicationServerPort;
	private volatile ConnectionType connecionType = ConnectionType.NONE;

	public void setCallbackListener(IDatagrammNodeCallback listener) {
		this.listener = listener;
	}

	/**
	 * Sends from an ephemeral socket to the given address, while the receiver thread reads a
	 * second socket bound to the local port with the same number as the target port.
	 */
	public void initDirectIPCommunication(InetAddress communicationTargetNodeAddress, int communicationTargetNodePort) throws NoConnectionException {
		try {
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(Constants.INITIAL_CONNECT_TO_CONNECTION_SERVER_TIMEOUT);
		} catch (SocketException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
		}

		// Reuses the address object if an earlier init created one.
		if (this.node == null){
			this.node = new NodeAddress();
		}
		this.node.setAddress(communicationTargetNodeAddress);
		this.node.setPort(communicationTargetNodePort);
		
		setConnecionType(ConnectionType.NODE_TO_NODE);

		this.communicationReceiverThreadActive = true;
		new Thread(new DirectCommunicationReceiverThread()).start();
	}
	
	/**
	 * Blocks until setup has finished. A server request alone can take six waits of up to 10 s
	 * each. The receiver thread starts only after a connection method succeeds; on failure the
	 * socket is closed and the exception is passed on.
	 */
	public void initCommunication(String identifier, InetAddress communicationServerAddress, int communicationServerPort) throws NoConnectionException {
		try {
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(Constants.INITIAL_CONNECT_TO_CONNECTION_SERVER_TIMEOUT);
		} catch (SocketException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
		}
		this.identifier = identifier;
		this.communicationServerAddress = communicationServerAddress;
		this.communicationServerPort = communicationServerPort;
		
		try {
			setupConnection();
		} catch (NoConnectionException e) {
			this.socket.close();
			throw e;
		}
		
		this.communicationReceiverThreadActive = true;
		new Thread(new CommunicationReceiverThread()).start();
	}

	/**
	 * Uses the socket that talked to the server, so the peer sees the same source port the server
	 * reported. Requires a prior init to set node. Send errors are only logged.
	 */
	public void sendToNode(final byte[] content) {
		DatagramPacket packet = new DatagramPacket(content, content.length, node.getAddress(), node.getPort());
		DatagrammNodeLogger.logFinest("Send to node " + node + ": [" +  new String(content) + "]");
		try {
			this.socket.send(packet);
		} catch (IOException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Closing the sockets ends the receiver's current receive, and the cleared flag ends its loop.
	 */
	public void closeConnection() {
		// The flag must be cleared before the close: the failed receive leads to lostConnection,
		// which would otherwise start reconnecting.
		this.communicationReceiverThreadActive = false;
		setConnecionType(ConnectionType.NONE);
		this.socket.close();
		if (this.receiverSocket != null) {
			this.receiverSocket.close();
		}
	}
	
	public ConnectionType getConnecionType() {
		return this.connecionType;
	}
	
	private void setConnecionType(ConnectionType connecionType) {
		this.connecionType = connecionType;
	}
	
	/**
	 * Falls back in a fixed order: same port, ascending ports, then proxy. Both probing steps use
	 * the address from the first server request, and only the proxy step asks again. A failed
	 * proxy request ends setup with NoConnectionException.
	 */
	private void setupConnection() throws NoConnectionException {
		this.node = sendRequestToServer(this.identifier, this.communicationServerAddress, this.communicationServerPort);
		try {
			peerCommunicationSamePort();
		} catch (NoConnectionException e ) {
			try {
				peerCommunicationPortRange();
			} catch (NoConnectionException e1) {
				proxyServerCommunication();
			}
		}
		this.connectionAlive = true;
	}

	/**
	 * Repeats only the method recorded in the connection type, so a node that used ascending ports
	 * never falls back to same-port probing or proxy. NONE is handled like NODE_TO_NODE, and the
	 * peer modes fetch a fresh peer address first.
	 */
	private void reconnect() throws NoConnectionException {
		if (getConnecionType().equals(ConnectionType.NONE) || getConnecionType().equals(ConnectionType.NODE_TO_NODE)) {
			this.node = sendRequestToServer(this.identifier, this.communicationServerAddress, this.communicationServerPort);
			peerCommunicationSamePort();
		} else if (getConnecionType().equals(ConnectionType.NODE_TO_NODE_ASCENDING)) {
			this.node = sendRequestToServer(this.identifier, this.communicationServerAddress, this.communicationServerPort);
			peerCommunicationPortRange();
		} else {
			proxyServerCommunication();
		}
		this.connectionAlive = true;
	}

	/**
	 * The reply to the suffixed identifier replaces node, so later sends go to the address the
	 * server gives.
	 */
	private void proxyServerCommunication() throws NoConnectionException {
		DatagrammNodeLogger.logFinest("proxyServerCommunication");
		this.node = sendRequestToServer(this.identifier + Constants.PROXY_MODE_SUFFIX, this.communicationServerAddress, this.communicationServerPort);
		setConnecionType(ConnectionType.PROXY_SERVER);
	}

	/**
	 * Only a missing reply throws. If the host cannot be resolved or the port cannot be parsed,
	 * this is logged and that field is not set on the returned NodeAddress.
	 */
	private NodeAddress sendRequestToServer(String identifier, InetAddress address, int port) throws NoConnectionException {
		NodeAddress client = new NodeAddress();
		byte[] receiveData = new byte[BYTE_RECEIVE_BUFFER_SIZE];

		byte[] requestData = identifier.getBytes();
		DatagramPacket sendPaket = new DatagramPacket(requestData, requestData.length, address, port);

		try {
			// Each wait for the reply may last up to 10 s, unlike the 1 s probe waits on this same
			// socket.
			this.socket.setSoTimeout(Constants.SERVER_RESPONSE_TIMEOUT);
		} catch (SocketException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
			throw new NoConnectionException("Cannot set timeout on socket");
		}
		
		DatagramPacket receivePaket = getServerConnectionPacket(receiveData, sendPaket);
		if (receivePaket == null) {
			DatagrammNodeLogger.logSevere("Cannot connect to server");
			throw new NoConnectionException("Cannot connect to server");
		}

		DatagrammNodeLogger.logFinest("Udp Source: " + receivePaket.getAddress() + ":" + receivePaket.getPort());
		// getData is the whole 100-byte buffer, so the text ends in NUL padding, which the trim in
		// extractPort removes.
		String addressAndPort = new String(receivePaket.getData());

		try {
			client.setAddress(InetAddress.getByName(extractHostNameOrAddress(addressAndPort)));
		} catch (UnknownHostException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
		}

		try {
			client.setPort(extractPort(addressAndPort));
		} catch (NumberFormatException e) {
			DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
		}

		return client;
	}

	/**
	 * Runs up to 6 rounds of sending and then waiting, and returns null when every round failed.
	 * Send errors are only logged, so the round still waits. Each datagram from another source
	 * starts a new wait, so a round can last longer than one timeout.
	 */
	private DatagramPacket getServerConnectionPacket(byte[] receiveData, DatagramPacket sendPaket) {
		int tries = 0;
		DatagramPacket receivePaket;
		do {
			try {
				this.socket.send(sendPaket);
			} catch (SocketException e) {
				DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
			} catch (UnknownHostException e) {
				DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
			} catch (IOException e) {
				DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
			}

			try {
				// The peer's probes can arrive before the server's reply; only the server's counts.
				do {
					// Uses a new packet each time, because receive sets the packet's length to the
					// last datagram's size.
					receivePaket = new DatagramPacket(new byte[receiveData.length], receiveData.length);
					this.socket.receive(receivePaket);
				} while (!receivePaket.getSocketAddress().equals(sendPaket.getSocketAddress()));
				DatagrammNodeLogger.logFinest("getServerConnectionPacket: " + tries + " - " + receivePaket);
			} catch (IOException e) {
				// A timeout or other failure leads to the next round, which sends the request
				// again.
				receivePaket = null;
			}
			tries++;

		} while (receivePaket == null && tries < 6);
		return receivePaket;
	}

	/**
	 * @param addressAndPort
	 * @return PortNumber or exception
	 * @throws NumberFormatException
	 */
	private int extractPort(String addressAndPort) throws NumberFormatException {
		// E.g. "h/a:4711" plus NUL padding trims to "h/a:4711" and yields 4711; with no colon,
		// indexOf gives -1, so the whole text is parsed.
		return Integer.parseInt(addressAndPort.trim().substring(addressAndPort.trim().indexOf(":") + 1));
	}

	/**
	 * @param addressAndPort
	 * @return HostName or IP-Address depending on which is given
	 */
	/* package protected */ String extractHostNameOrAddress(String addressAndPort) {
		// Cuts at the first colon, then drops everything up to the first slash: "h/a:4711" gives
		// "a", and "h:4711" gives "h".
		String nameOrAddress = addressAndPort.indexOf(":") >= 0 ? addressAndPort.substring(0, addressAndPort.indexOf(":")) : addressAndPort;
		return nameOrAddress.indexOf("/") >= 0 ? nameOrAddress.substring(nameOrAddress.indexOf("/") + 1) : nameOrAddress;
	}

	/**
	 * Up to 10 rounds of a probe and a 1 s wait, about 10 s in all. A datagram from any source
	 * counts as the answer.
	 */
	private void peerCommunicationSamePort() throws NoConnectionException {
		DatagramPacket peerPacket = null;
		int i = 0;
		do {
			sendToNode("*".getBytes());
			peerPacket = receiveFromPeer();
			i++;
		} while (peerPacket == null && i < 10);
		if (peerPacket == null) {
			throw new NoConnectionException("Can't establish connection to node.");
		}
		// Answers once, as the peer's first probe may have been dropped while waiting for the server.
		sendToNode("*".getBytes());
		setConnecionType(ConnectionType.NODE_TO_NODE);
	}


	/**
	 * Each port gets two probes. When an answer comes, node keeps the port that was probed in that
	 * round.
	 */
	private void peerCommunicationPortRange() throws NoConnectionException {
		DatagramPacket peerPacket = null;
		int i = 0;
		final int port = this.node.getPort();
		do {
			// Port step is i/2: i = 0,1 gives p, i = 2,3 gives p+1, and so on up to i = 28,29
			// giving p+14.
			this.node.setPort(port + (i/2));
			sendToNode("*".getBytes());
			peerPacket = receiveFromPeer();
			i++;
		} while (peerPacket == null && i < 30);
		
		if (peerPacket == null) {
			// No probe was answered, so the port from the server is restored.
			this.node.setPort(port);
			throw new NoConnectionException("Can't establish connection to node.");
		}
		setConnecionType(ConnectionType.NODE_TO_NODE_ASCENDING);
	}	

	/**
	 * Reads the same socket that sends. A quiet period as long as the socket timeout counts as a
	 * lost connection, and this thread reconnects itself, so nothing is delivered during
	 * reconnection.
	 */
	class CommunicationReceiverThread implements Runnable {
		private DatagramPacket packet;
		private byte[] receiveData;

		private void createDatagram() {
			// A fresh buffer for each datagram, and the listener also gets its own copy.
			this.receiveData = new byte[Constants.CONTENT_BUFFER_SIZE];
			this.packet = new DatagramPacket(this.receiveData, this.receiveData.length);
		}

		public void run() {
			DatagrammNodeLogger.logFinest("Start receiver thread.");
			createDatagram();
			setSocketTimeout();
			
			while (communicationReceiverThreadActive) {
				try {
					socket.receive(this.packet);
				} catch (IOException e) {
					lostConnection();
					continue;
				}
				
				if (this.packet.getData() != null) {
					if (listener != null) {
						// The listener gets only the received bytes.
						listener.receivedDatagramm(Arrays.copyOf(this.packet.getData(), this.packet.getLength()));
					}
				}
				createDatagram();
			}
			// Reached only after closeConnection has cleared the flag.
			connectionAlive = false;
		}

		private void setSocketTimeout() {
			try {
				socket.setSoTimeout(Constants.RECOGNIZE_LOST_CONNECTION_TIMEOUT);
			} catch (SocketException e) {
				DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
			}
		}
		
		/**
		 * Retries without a pause; the server and probe timeouts set the pace. setSocketTimeout is
		 * not called again, so receive then keeps the timeout the reconnect left: 1 s after
		 * probing, 10 s after a proxy request.
		 */
		private void lostConnection() {
			connectionAlive = false;

			while (communicationReceiverThreadActive && !connectionAlive) {
				try {
					reconnect();
				} catch (NoConnectionException e) {
					DatagrammNodeLogger.logSevere(e.getLocalizedMessage());
				}
			}
		}
	}
	
	/**
	 * Uses no timeout, so receive blocks until a datagram arrives or closeConnection closes the
	 * socket; a failed receive just goes on to the loop check.
	 */
	class DirectCommunicationReceiverThread implements Runnable {
		private DatagramPacket packet;
		private byte[] receiveData;

		private void createDatagram() {
			this.receiveData = new byte[Constants.CONTENT_BUFFER_SIZE];
			this.packet = new DatagramPacket(this.receiveData, this.receiveData.length);
		}

		public void run() {
			DatagrammNodeLogger.logFinest("Start receiver thread.");
			try {
				// If that port is already taken locally, the thread ends and nothing is received.
				receiverSocket = new DatagramSocket(node.getPort());
			} catch (SocketException e1) {
				DatagrammNodeLogger.logSevere(e1.getMessage());
				return;
			}
			createDatagram();
			
			while (communicationReceiverThreadActive) {
				try {
					receiverSocket.receive(this.packet);
				} catch (IOException e) {
					continue;
				}
				
				if (this.packet.getData() != null) {
					if (listener != null) {
						listener.receivedDatagramm(Arrays.copyOf(this.packet.getData(), this.packet.getLength()));
					}
				}
				createDatagram();
			}
			connectionAlive = false;
		}
	}

	/**
	 * Waits 1 s for a datagram from any source and returns null on timeout. The 1 s timeout stays
	 * set on the socket afterwards.
	 */
	private DatagramPacket receiveFromPeer() {
		byte[] receiveData = new byte[BYTE_RECEIVE_BUFFER_SIZE];
		DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
		try {
			this.socket.setSoTimeout(Constants.PUNSH_NAT_WAITTIME);
			this.socket.receive(packet);
		} catch (IOException e) {
			packet = null;
		}
		return packet;
	}
}
