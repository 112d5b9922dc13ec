/*
 * Contract for ID checkers: init is called once before isValidID.
 */
package eu.veldeza.udpcomm.server;

public interface IConnectionIDManager {
	void init();
	boolean isValidID(String connectionID);
}
