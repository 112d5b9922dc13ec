/*
 * Runs the rendezvous loop. It receives datagrams whose trimmed text is a connection ID and
 * validates the ID through the ID manager. It then pairs the first two different senders that
 * present the same ID within the timeout. A plain-ID pair is sent each other's address and port;
 * an ID containing ":proxy" gets two linked ProxyServer ports instead. setConnectionIDManager must
 * be called before run, and the node map is touched only by this thread.
 */
package eu.veldeza.udpcomm.server;

import eu.veldeza.udpcomm.common.Constants;
import eu.veldeza.udpcomm.common.NodeAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RequestReceiver implements Runnable
{
	private static final Logger LOG = Logger.getLogger("p2pServer");
	private DatagramSocket socket;
	private DatagramPacket paket;
	private int port;
	private byte[] receiveData;
	private String ipAddress;
	private Map<String, NodeAddressTimestamp> nodeList;
	private IConnectionIDManager idManager;

	public RequestReceiver(String ipAddress, int port)
			throws SecurityException, IOException
	{
		this.port = port;
		this.ipAddress = ipAddress;

		nodeList = new HashMap<String, NodeAddressTimestamp>();
	}

	private void createDatagram()
	{
		receiveData = new byte[Constants.CONTENT_BUFFER_SIZE];
		paket = new DatagramPacket(receiveData, receiveData.length);
	}

	@Override
	public void run()
	{
		InetAddress nodeIpAddress;
		int nodePort;
		String paketContent;
		NodeAddress nodeAddress;

		try
		{
			socket = new DatagramSocket(port, InetAddress.getByName(this.ipAddress));
		} catch (IOException e)
		{
			LOG.severe(e.getLocalizedMessage());
			// Without a bound socket the thread ends at once and no registrations are served.
			return;
		}

		createDatagram();

		while (true)
		{
			try
			{
				socket.receive(paket);
			} catch (IOException e)
			{
				LOG.severe(e.getLocalizedMessage());
				continue;
			}

			nodeIpAddress = paket.getAddress();
			nodePort = paket.getPort();
			// The whole buffer is decoded, not just getLength bytes; trim removes the zero
			// characters of the unused tail.
			paketContent = new String(paket.getData()).trim();
			LOG.info("Received Packet (" + nodeIpAddress.getHostName() + ":" + nodePort + ") = " + paketContent);

			nodeAddress = new NodeAddress(nodeIpAddress, nodePort);

			if (identifierIsRegistered(paketContent))
			{
				setNode(paketContent, nodeAddress);
			}
			// A fresh zeroed buffer keeps a shorter next packet from carrying leftover bytes of
			// this one.
			createDatagram();
		}

	}

	boolean identifierIsRegistered(String paketContent)
	{
		return idManager.isValidID(paketContent);
	}

	private void setNode(String identifier, NodeAddress nodeAddress)
	{
		NodeAddressTimestamp knownNode = nodeList.get(identifier);
		
		// remove nodes that are older than 5 seconds in the list
		if (knownNode != null && System.currentTimeMillis() - knownNode.getTimestamp().getTime() > Constants.TIMEOUT_CONNECTION_MILLISECONDS)
		{
			nodeList.remove(identifier);
			knownNode = null;
			LOG.info("node " + identifier + " in list is too old and now removed");
		}

		NodeAddressTimestamp node = new NodeAddressTimestamp(nodeAddress);

		// The first arrival for an ID is stored; a later, different sender completes the pair and
		// the entry is removed so the ID can be paired again. If the same node sends again, the
		// stored entry and its timestamp stay unchanged.
		if (knownNode == null)
		{
			nodeList.put(identifier, node);
			LOG.info("Put node on list:" + identifier + " - " + node.toString());
		} else if (isNotSameNode(identifier, node))
		{
			// indexOf greater than 0 requires at least one character before the suffix, so an ID
			// of just ":proxy" takes the node-to-node branch.
			if (identifier.indexOf(":proxy") > 0)
			{
				LOG.info("Setup proxy server mode");
				try
				{
					setupProxyServersAndInformNodes(node, knownNode);
				} catch (SocketException e)
				{
					LOG.severe(e.getLocalizedMessage());
				} catch (SecurityException e)
				{
					LOG.severe(e.getLocalizedMessage());
				} catch (IOException e)
				{
					LOG.severe(e.getLocalizedMessage());
				}
			} else
			{
				LOG.info("Setup node-to-node mode");
				sendToNodeOtherNodeAddress(node, knownNode);
			}
			
			nodeList.remove(identifier);
			LOG.info("Remove node from list:" + identifier);
		}

	}

	private boolean isNotSameNode(String identifier, NodeAddressTimestamp node)
	{
		return !nodeList.get(identifier).equals(node);
	}

	private void setupProxyServersAndInformNodes(NodeAddress node, NodeAddress knownNode)
			throws SecurityException, IOException
	{
		ProxyServer server1 = new ProxyServer(Constants.CONTENT_BUFFER_SIZE);
		ProxyServer server2 = new ProxyServer(Constants.CONTENT_BUFFER_SIZE);

		// Cross-linking means that what server1 receives goes out through server2 to the node that
		// contacted server2, and vice versa.
		server2.setOppositeServer(server1);
		server1.setOppositeServer(server2);

		LOG.info("sendAcceptedToNode " + ipAddress + ":" + server2.getPort());
		// Both nodes are given the configured bind address string, not a resolved address, plus
		// the port of their own proxy.
		sendAcceptedToNode(node, ipAddress + ":" + server2.getPort());

		LOG.info("sendAcceptedToNode " + ipAddress + ":" + server1.getPort());
		sendAcceptedToNode(knownNode, ipAddress + ":" + server1.getPort());
	}

	private void sendToNodeOtherNodeAddress(NodeAddress node1, NodeAddress node2)
	{
		// Each node receives the other's source address and port, as the server saw them, as
		// "host:port" text.
		sendAcceptedToNode(node1, node2.getAddress().getHostAddress() + ":" + node2.getPort());
		sendAcceptedToNode(node2, node1.getAddress().getHostAddress() + ":" + node1.getPort());
	}

	private void sendAcceptedToNode(NodeAddress node, String ipAddressOtherNode)
	{
		// The length is the string's character count, which matches the byte count for the ASCII
		// digits, dots and colon of a numeric host:port.
		DatagramPacket p = new DatagramPacket(ipAddressOtherNode.getBytes(),
				ipAddressOtherNode.length(), node.getAddress(), node.getPort());

		LOG.info("Send to " + node + " = " + ipAddressOtherNode);
		
		try
		{
			socket.send(p);
		} catch (IOException e)
		{
			LOG.severe(e.getLocalizedMessage());
		}
	}

	public void setConnectionIDManager(IConnectionIDManager idManager)
	{
		this.idManager = idManager;
	}
}
