package eu.veldeza.udpcomm.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static eu.veldeza.udpcomm.server.ConnectionServerTest.LOOPBACK;

import eu.veldeza.udpcomm.common.ConnectionType;
import eu.veldeza.udpcomm.server.ConnectionServerTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.Executors;

import org.junit.Test;

public class DatagrammNodeTest {

	@Test
	public void directCommunicationDeliversToCallbackAndClosesToNone() throws Exception {
		DatagrammNode node = new DatagrammNode();
		int port = ConnectionServerTest.freePort();
		node.initDirectIPCommunication(LOOPBACK, port);
		assertEquals(ConnectionType.NODE_TO_NODE, node.getConnecionType());
		assertTrue(ConnectionServerTest.sendUntilArrived(node, node, "direct"));
		node.closeConnection();
		assertEquals(ConnectionType.NONE, node.getConnecionType());
		// The receiver's port is free again once its blocked receive has returned.
		Thread.sleep(200);
		// Binding the same port throws if the node still held its socket, so this line checks that
		// closeConnection released it.
		new DatagramSocket(port).close();
	}

	/** Answers the node's request with namedPort, then answers the first probe that reaches peer. */
	static void answerAsServerAndPeer(DatagramSocket server, DatagramSocket peer, int namedPort) {
		Executors.newSingleThreadExecutor().submit(() -> {
			DatagramPacket request = new DatagramPacket(new byte[100], 100);
			server.receive(request);
			byte[] reply = ("127.0.0.1:" + namedPort).getBytes();
			server.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			DatagramPacket probe = new DatagramPacket(new byte[100], 100);
			peer.receive(probe);
			peer.send(new DatagramPacket(probe.getData(), probe.getLength(), probe.getSocketAddress()));
			// Returning a value makes the lambda a Callable, which may throw the checked
			// IOExceptions of receive and send.
			return null;
		});
	}

	@Test
	public void ascendingPortSearchSendsToTheAnsweringPort() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, LOOPBACK); DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			// The server names the port below the peer's, where nothing answers.
			answerAsServerAndPeer(server, peer, peer.getLocalPort() - 1);
			DatagrammNode node = new DatagrammNode();
			node.initCommunication("uav1", LOOPBACK, server.getLocalPort());
			assertEquals(ConnectionType.NODE_TO_NODE_ASCENDING, node.getConnecionType());
			node.sendToNode("after search".getBytes());
			try {
				// A null identifier makes request only listen, for up to 700 ms, so this reads
				// what the node sent once its search reached the peer.
				assertEquals("after search", ConnectionServerTest.request(peer, null, 0));
			} finally {
				node.closeConnection();
			}
		}
	}

	@Test
	public void answeredProbeIsAnsweredForAPeerThatMissedTheFirst() throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, LOOPBACK); DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
			answerAsServerAndPeer(server, peer, peer.getLocalPort());
			DatagrammNode node = new DatagrammNode();
			node.initCommunication("uav1", LOOPBACK, server.getLocalPort());
			try {
				// The peer took the node's probe as its answer; it still waits for one of its own.
				assertEquals("*", ConnectionServerTest.request(peer, null, 0));
			} finally {
				node.closeConnection();
			}
		}
	}
}
