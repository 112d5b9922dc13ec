/*
 * Command-line demo that connects to a peer through the server, then sends its random ID every 200
 * ms and prints every datagram it receives.
 */
package eu.veldeza.udpcomm.node;

import eu.veldeza.udpcomm.common.ConnectionType;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class UAVNode implements IDatagrammNodeCallback {

	static UAVNode node;
	/**
	 * Text such as "node[0.4213…]", sent as the payload.
	 */
	String thisNodeId = getRandomText();

	/**
	 * Never returns normally: after setup it sends forever, and a setup failure is thrown out of
	 * the constructor.
	 */
	public UAVNode(String identifier, String serverName, String serverPort) throws NumberFormatException, UnknownHostException, NoConnectionException {
		System.out.println("This node ID is: " + thisNodeId);
		DatagrammNode datagrammNode = new DatagrammNode();
		datagrammNode.setCallbackListener(this);
		datagrammNode.initCommunication(identifier, InetAddress.getByName(serverName), Integer.parseInt(serverPort));
		while (true) {
			// Sending every 200 ms keeps datagrams arriving within the peer's 1 s receive timeout.
			if (!datagrammNode.getConnecionType().equals(ConnectionType.NONE)) {
				datagrammNode.sendToNode(this.thisNodeId.getBytes());
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private String getRandomText() {
		return "node[" + Math.random() + "]";
	}

	public void receivedDatagramm(byte[] content) {
		System.out.println(this.thisNodeId + " received [" + new String(content) + "]");
	}

	public static void main(String[] args) throws NumberFormatException, UnknownHostException, NoConnectionException {
		// An optional ":proxy" goes to the server as part of the identifier, so the first request
		// already carries it.
		if (args.length != 3) {
			System.out.println("call: java -jar <NodeFileName>.jar <ID[:proxy]> <Servername or IP> <Serverport>");
		} else {
			node = new UAVNode(args[0], args[1], args[2]);
		}
	}
}
