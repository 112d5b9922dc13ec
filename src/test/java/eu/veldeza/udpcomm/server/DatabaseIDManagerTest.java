/*
 * Checks DatabaseIDManager against a live MySQL table: register writes rows, and the manager's
 * answers are compared before and after rows change. The second test runs the whole server without
 * file mode, so pairing goes through the database.
 */
package eu.veldeza.udpcomm.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Test;

/** Needs the database from schema.sql and DB_USER and DB_PASSWORD set, as .ci/run does. */
public class DatabaseIDManagerTest
{
	private static void register(String identifier, int confirmed) throws Exception
	{
		// Each call opens its own connection, and JDBC's default auto-commit makes the row visible
		// to the manager's separate connection at once.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/connectionserver",
				System.getenv("DB_USER"), System.getenv("DB_PASSWORD"));
				PreparedStatement statement = connection
						.prepareStatement("replace into connectionRegistration (connectionID, confirmed) values (?, ?)"))
		{
			statement.setString(1, identifier);
			statement.setInt(2, confirmed);
			statement.executeUpdate();
		}
	}

	@Test
	public void onlyConfirmedIDsAreValidAlsoWhenConfirmedAfterInit() throws Exception
	{
		register("dbConfirmed", 1);
		register("dbUnconfirmed", 0);
		DatabaseIDManager idManager = new DatabaseIDManager();
		idManager.init();

		assertTrue(idManager.isValidID("dbConfirmed"));
		assertTrue(idManager.isValidID("dbConfirmed:proxy"));
		assertFalse(idManager.isValidID("dbUnconfirmed"));
		assertFalse(idManager.isValidID("dbNeverRegistered"));

		// These rows change after init, so they pass only if isValidID reads the table when asked
		// rather than a copy made in init.
		register("dbUnconfirmed", 1);
		assertTrue(idManager.isValidID("dbUnconfirmed"));
		register("dbProxyFirst", 1);
		assertTrue(idManager.isValidID("dbProxyFirst:proxy"));
		idManager.close();
	}

	@Test
	public void serverWithoutFileModePairsNodesWithConfirmedID() throws Exception
	{
		register("dbNode", 1);
		ConnectionServerTest.assertNodesPairAndExchange("dbNode", ConnectionServerTest.startServer(false));
	}
}
