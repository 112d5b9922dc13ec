/*
 * Relays UDP datagrams between two nodes through a pair of cross-linked instances. Each instance
 * binds an ephemeral port and starts a receiver thread. The first datagram a thread gets fixes the
 * node that instance serves. Every datagram it receives is then forwarded through the opposite
 * instance's socket to that instance's node. The thread stops and closes its socket after a
 * receive timeout or error.
 */
package eu.veldeza.udpcomm.server;

import eu.veldeza.udpcomm.common.Constants;
import eu.veldeza.udpcomm.common.NodeAddress;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.logging.Logger;

public class ProxyServer
{
	private static final Logger LOG = Logger.getLogger("p2pServer");
	private DatagramSocket socket;
	private int port;
	private byte[] receiveData;
	private boolean running = true;
	private ProxyServer opposite;

	private NodeAddress node = new NodeAddress();

	public ProxyServer(int buffersize) throws SecurityException, IOException
	{
		receiveData = new byte[buffersize];
		socket = new DatagramSocket();

		port = socket.getLocalPort();

		LOG.info("Init proxy server on port: " + port);

		new Thread(new Receiver()).start();
	}

	public void setOppositeServer(ProxyServer opposite)
	{
		this.opposite = opposite;
	}

	public void sendPacket(DatagramPacket paket)
	{
		// Datagrams are dropped until this instance has learned its node from a first packet.
		if (node.getAddress() != null && node.getPort() > 0)
		{
			// The received packet is reused with only its destination rewritten, so its data and
			// length pass through unchanged.
			paket.setAddress(node.getAddress());
			paket.setPort(node.getPort());

			try
			{
				socket.send(paket);
			} catch (IOException e)
			{
				LOG.severe(e.getLocalizedMessage());
			}
		}
	}

	class Receiver implements Runnable
	{
		@Override
		public void run()
		{
			DatagramPacket paket = new DatagramPacket(receiveData, receiveData.length);

			waitForFirstPaketOfNode(paket);

			try
			{
				// A different timeout applies after the first packet, so the relay ends once the
				// link stays quiet that long.
				socket.setSoTimeout(Constants.QUIT_AFTER_TO_LONG_BREAK);

			} catch (SocketException e1)
			{
				LOG.severe(e1.getLocalizedMessage());
			}

			while (running)
			{
				paket = new DatagramPacket(receiveData, receiveData.length);

				try
				{
					socket.receive(paket);
					if (opposite != null)
						opposite.sendPacket(paket);
				} catch (IOException e)
				{
					LOG.severe(e.getLocalizedMessage());
					running = false;
				}
			}
			socket.close();
		}

		private void waitForFirstPaketOfNode(DatagramPacket paket)
		{
			try
			{
				socket.setSoTimeout(Constants.QUIT_IF_NOT_USED_TIMEOUT);

			} catch (SocketException e1)
			{
				LOG.severe(e1.getLocalizedMessage());
			}

			try
			{
				socket.receive(paket);

				node.setAddress(paket.getAddress());
				node.setPort(paket.getPort());

				if (opposite != null)
					opposite.sendPacket(paket);
			} catch (IOException e)
			{
				LOG.severe(e.getLocalizedMessage());
				running = false;
			}
		}
	}

	public int getPort()
	{
		return port;
	}
}
