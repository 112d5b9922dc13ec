/*
 * Runs the connection server in process and drives it with real DatagrammNode pairs and with raw
 * sockets, each test on its own free port. sendUntilArrived and request are shared with the node
 * and database tests. assertNodesPairAndExchange is the common pairing check: two nodes register
 * the same identifier, and each must deliver a message to the other.
 */
package eu.veldeza.udpcomm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.veldeza.udpcomm.common.ConnectionType;
import eu.veldeza.udpcomm.node.DatagrammNode;
import eu.veldeza.udpcomm.node.IDatagrammNodeCallback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ConnectionServerTest
{
	public static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public static int freePort() throws Exception
	{
		// The OS picks an unused port, and closing the socket frees it again for the caller to
		// bind afterwards.
		try (DatagramSocket socket = new DatagramSocket())
		{
			return socket.getLocalPort();
		}
	}

	/** Starts the server as its jar does, on 127.0.0.1 and a free port. */
	static int startServer(boolean fileMode) throws Exception
	{
		String port = String.valueOf(freePort());
		ConnectionServer.main(fileMode ? new String[] { "127.0.0.1", port, "file" } : new String[] { "127.0.0.1", port });
		// main returns while the server keeps running, and the pause gives its socket time to bind
		// before nodes send.
		Thread.sleep(500);
		return Integer.parseInt(port);
	}

	/** Sends message from one node until the other's callback has it; false after 10 s. */
	public static boolean sendUntilArrived(DatagrammNode from, DatagrammNode to, String message) throws Exception
	{
		CountDownLatch arrived = new CountDownLatch(1);
		to.setCallbackListener(content -> {
			if (new String(content).equals(message))
				arrived.countDown();
		});
		// UDP gives no delivery guarantee and the receiver may not be listening yet, so the
		// message is resent every 100 ms for at most 100 rounds, which makes the 10 s limit.
		for (int i = 0; i < 100 && arrived.getCount() > 0; i++)
		{
			from.sendToNode(message.getBytes());
			arrived.await(100, TimeUnit.MILLISECONDS);
		}
		return arrived.getCount() == 0;
	}

	/** Each node sends as soon as its own setup returns, as UAVNode does. */
	static void assertNodesPairAndExchange(String identifier, int serverPort) throws Exception
	{
		DatagrammNode first = new DatagrammNode();
		DatagrammNode second = new DatagrammNode();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try
		{
			// Both setups run at once because the server pairs two requests carrying the same
			// identifier, so one node's setup needs the other's request.
			Future<Boolean> firstToSecond = pool.submit(() -> {
				first.initCommunication(identifier, LOOPBACK, serverPort);
				return sendUntilArrived(first, second, "from first " + identifier);
			});
			Future<Boolean> secondToFirst = pool.submit(() -> {
				second.initCommunication(identifier, LOOPBACK, serverPort);
				return sendUntilArrived(second, first, "from second " + identifier);
			});
			assertTrue(firstToSecond.get(30, TimeUnit.SECONDS));
			assertTrue(secondToFirst.get(30, TimeUnit.SECONDS));
			assertEquals(ConnectionType.NODE_TO_NODE, first.getConnecionType());
			assertEquals(ConnectionType.NODE_TO_NODE, second.getConnecionType());
		} finally
		{
			// shutdownNow interrupts a setup still running after a failed get, before the nodes
			// are closed.
			pool.shutdownNow();
			first.closeConnection();
			second.closeConnection();
		}
	}

	@Test
	public void nodesWithRegisteredIDArePairedDirectly() throws Exception
	{
		assertNodesPairAndExchange("uav1", startServer(true));
	}

	@Test
	public void quietNodesReconnectWithoutPassingEmptyBuffers() throws Exception
	{
		int serverPort = startServer(true);
		DatagrammNode first = new DatagrammNode();
		DatagrammNode second = new DatagrammNode();
		AtomicBoolean emptyPassed = new AtomicBoolean();
		// compareAndSet(false, x) turns the flag true on the first empty content and never back.
		// trim strips every char up to a space, so a buffer of zero bytes also counts as empty.
		IDatagrammNodeCallback emptyCheck = content -> emptyPassed.compareAndSet(false, new String(content).trim().isEmpty());
		first.setCallbackListener(emptyCheck);
		second.setCallbackListener(emptyCheck);
		// The first setup runs in the background so that both requests reach the server together,
		// as in assertNodesPairAndExchange.
		Future<?> firstInit = Executors.newSingleThreadExecutor().submit(() -> {
			first.initCommunication("uav3", LOOPBACK, serverPort);
			return null;
		});
		second.initCommunication("uav3", LOOPBACK, serverPort);
		firstInit.get(30, TimeUnit.SECONDS);
		try
		{
			// Both receivers time out after 1 s without data and ask the server again.
			Thread.sleep(2500);
			assertFalse(emptyPassed.get());
			assertTrue(sendUntilArrived(first, second, "after reconnect"));
		} finally
		{
			first.closeConnection();
			second.closeConnection();
		}
	}

	@Test
	public void receiverOnBusyPortEndsWithoutException() throws Exception
	{
		try (DatagramSocket busy = new DatagramSocket(0, LOOPBACK))
		{
			// run is called on this thread, and the test passes when it returns instead of
			// throwing, since busy already holds the port.
			new RequestReceiver("127.0.0.1", busy.getLocalPort()).run();
		}
	}

	@Test
	public void proxySuffixRelaysThroughProxyServers() throws Exception
	{
		List<String> log = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				log.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		// The handler collects every message the server logs under p2pServer and is removed
		// afterwards, so it does not keep catching records from other tests.
		Logger.getLogger("p2pServer").addHandler(handler);
		try
		{
			assertNodesPairAndExchange("uav1:proxy", startServer(true));
		} finally
		{
			Logger.getLogger("p2pServer").removeHandler(handler);
		}
		assertTrue(log.contains("Setup proxy server mode"));
	}

	/** Sends identifier unless it is null, then returns the reply, or null after 700 ms. */
	public static String request(DatagramSocket socket, String identifier, int serverPort) throws Exception
	{
		if (identifier != null)
			socket.send(new DatagramPacket(identifier.getBytes(), identifier.length(), LOOPBACK, serverPort));
		// Replies longer than 100 bytes are cut off.
		DatagramPacket reply = new DatagramPacket(new byte[100], 100);
		socket.setSoTimeout(700);
		try
		{
			socket.receive(reply);
		} catch (SocketTimeoutException e)
		{
			return null;
		}
		return new String(reply.getData(), 0, reply.getLength());
	}

	@Test
	public void resentRequestAndUnknownIDGetNoReply() throws Exception
	{
		int serverPort = startServer(true);
		try (DatagramSocket node = new DatagramSocket(); DatagramSocket other = new DatagramSocket())
		{
			// The first uav2 request waits unanswered, and request then sends the same ID from the
			// same socket, which must not pair with it.
			node.send(new DatagramPacket("uav2".getBytes(), 4, LOOPBACK, serverPort));
			assertNull("a node is not paired with itself", request(node, "uav2", serverPort));

			node.send(new DatagramPacket("unknown".getBytes(), 7, LOOPBACK, serverPort));
			assertNull("an unregistered ID gets no reply", request(other, "unknown", serverPort));

			assertEquals("127.0.0.1:" + node.getLocalPort(), request(other, "uav2", serverPort));
			// node only listens here to collect its half of the pair.
			assertEquals("127.0.0.1:" + other.getLocalPort(), request(node, null, serverPort));
		}
	}
}
