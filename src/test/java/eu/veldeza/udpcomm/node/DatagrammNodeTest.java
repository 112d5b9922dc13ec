package eu.veldeza.udpcomm.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.veldeza.udpcomm.common.ConnectionType;
import eu.veldeza.udpcomm.server.ConnectionServerTest;

import java.net.InetAddress;

import org.junit.Test;

public class DatagrammNodeTest {

	@Test
	public void directCommunicationDeliversToCallbackAndClosesToNone() throws Exception {
		DatagrammNode node = new DatagrammNode();
		node.initDirectIPCommunication(InetAddress.getLoopbackAddress(), ConnectionServerTest.freePort());
		assertEquals(ConnectionType.NODE_TO_NODE, node.getConnecionType());
		assertTrue(ConnectionServerTest.sendUntilArrived(node, node, "direct"));
		node.closeConnection();
		assertEquals(ConnectionType.NONE, node.getConnecionType());
	}
}
