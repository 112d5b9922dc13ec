/*
 * Starts the UDP rendezvous server. main checks the arguments. The constructor then picks a
 * file-backed or database-backed ID manager, attaches a log file handler to the shared "p2pServer"
 * logger and initialises the manager. Finally it hands the manager to a RequestReceiver running on
 * its own thread, and returns once that thread is started.
 */
package eu.veldeza.udpcomm.server;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ConnectionServer
{
	private static final Logger LOG = Logger.getLogger("p2pServer");
	static ConnectionServer server;
	private static FileHandler fileTxt;
	private static SimpleFormatter formatterTxt;

	public ConnectionServer(String ipAddress, int portNumber, boolean useFile)
			throws SecurityException, IOException
	{
		IConnectionIDManager idManager = useFile ? new FileIDManager() : new DatabaseIDManager();

		LOG.setLevel(Level.INFO);

		formatterTxt = new SimpleFormatter();
		fileTxt = new FileHandler("p2pServer.log");

		fileTxt.setFormatter(formatterTxt);
		LOG.addHandler(fileTxt);

		idManager.init();

		LOG.info("Start server on: " + ipAddress + ":" + portNumber);
		RequestReceiver requestReceiver = new RequestReceiver(
				ipAddress, portNumber);
		requestReceiver.setConnectionIDManager(idManager);
		(new Thread(requestReceiver)).start();
	}

	public static void main(String[] args) throws NumberFormatException,
			IOException
	{
		// Accepts exactly two arguments, or three when the third is "file"; any other form only
		// prints the usage line.
		if (args.length != 2 && !(args.length == 3 && args[2].equals("file")))
			System.out
					.println("call: java -jar <ServerFileName>.jar <IP Address|Hostname to bind> <Port number to listen> [file]");
		else
			server = new ConnectionServer(args[0], Integer.parseInt(args[1]), args.length == 3);
	}
}
