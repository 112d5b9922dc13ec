/*
 * Names how a node reaches its peer: same port, ascending ports, proxy, or none.
 */
package eu.veldeza.udpcomm.common;

public enum ConnectionType {
	NODE_TO_NODE,
	NODE_TO_NODE_ASCENDING,
	PROXY_SERVER,
	NONE
}
