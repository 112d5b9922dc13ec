/*
 * Called on a receiver thread with a copy of each datagram's bytes.
 */
package eu.veldeza.udpcomm.node;

public interface IDatagrammNodeCallback {

	void receivedDatagramm(byte[] content);
}
