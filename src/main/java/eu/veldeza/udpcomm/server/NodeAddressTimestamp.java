/*
 * Copies a node's address and port and stamps the moment the copy is made, which toString appends
 * after the address.
 */
package eu.veldeza.udpcomm.server;

import eu.veldeza.udpcomm.common.NodeAddress;

import java.util.Date;

/**
 * A node's address with the time its request arrived; equality is that of the address alone.
 */
public class NodeAddressTimestamp extends NodeAddress
{
	/**
	 * Set once when the object is built; nothing shown changes it.
	 */
	private Date timestamp = new Date();

	public NodeAddressTimestamp(NodeAddress nodeAddress)
	{
		super(nodeAddress.getAddress(), nodeAddress.getPort());
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		return super.toString() + " at " + timestamp;
	}
}
