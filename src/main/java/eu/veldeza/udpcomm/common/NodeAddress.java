/*
 * Holds a node's IP address and UDP port as a mutable value whose equality and hash cover both
 * fields, so it can key maps and sets; toString gives address:port.
 */
package eu.veldeza.udpcomm.common;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Address and port of a node; two are equal when both are equal.
 */
public class NodeAddress {

	private InetAddress address;
	private int port;

	public NodeAddress() {
	}

	public NodeAddress(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return this.address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public boolean equals(Object other) {
		// This is an instanceof test, not a class comparison, so a NodeAddressTimestamp equals a
		// plain NodeAddress with the same address and port.
		if (!(other instanceof NodeAddress)) {
			return false;
		}
		NodeAddress that = (NodeAddress) other;
		return Objects.equals(this.address, that.address) && this.port == that.port;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.address, this.port);
	}

	@Override
	public String toString() {
		return this.address + ":" + this.port;
	}
}
