/*
 * Checks connection IDs against confirmed rows of a MySQL table and keeps a sorted in-memory cache
 * of them. init opens the connection and prepared statements, loads every confirmed ID together
 * with its ":proxy" twin, and sorts the list. isValidID binary-searches that cache. On a miss it
 * asks the database for the bare ID and, if the ID is found, adds both forms to the cache. init
 * must run first, because the statements and the cache are set up there.
 */
package eu.veldeza.udpcomm.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DatabaseIDManager implements IConnectionIDManager
{
	private Connection connect = null;
	private Statement statement = null;
	private PreparedStatement preparedStatementCheckID = null;
	private PreparedStatement preparedStatementGetAll = null;
	private ResultSet resultSet = null;
	private List<String> registeredIdentifiers = new ArrayList<String>();
	/**
	 * After init both fields refer to the same list object, so appending to identifiers and
	 * re-sorting keeps the binary-search cache current.
	 */
	private List<String> identifiers = new ArrayList<String>();

	/**
	 * starts the DB access
	 * 
	 * @throws Exception
	 */
	public void startDBAccess() throws Exception
	{
		try
		{
			// This will load the MySQL driver, each DB has its own driver
			Class.forName("com.mysql.jdbc.Driver");
			// Setup the connection with the DB
			connect = DriverManager
					.getConnection("jdbc:mysql://localhost/connectionserver?user=" + System.getenv("DB_USER") + "&password=" + System.getenv("DB_PASSWORD"));

			// Statements allow to issue SQL queries to the database
			statement = connect.createStatement();
			// PreparedStatements can use variables
			preparedStatementCheckID = connect
					.prepareStatement("select connectionID from connectionRegistration where confirmed=1 and connectionID=?");
			preparedStatementGetAll = connect
					.prepareStatement("select connectionID from connectionRegistration where confirmed=1 order by connectionID");
		} catch (Exception e)
		{
			throw e;

		}
	}

	/**
	 * Each confirmed row yields two entries in query order, e.g. row "abc" gives "abc" and
	 * "abc:proxy"; sorting happens later.
	 */
	public List<String> getAllIDs() throws SQLException
	{

		List<String> allIDs = new ArrayList<String>();

		resultSet = preparedStatementGetAll.executeQuery();

		while (resultSet.next())
		{
			allIDs.add(resultSet.getString(1));
			allIDs.add(resultSet.getString(1) + ":proxy");
		}

		return allIDs;
	}

	private void setRegisteredIdentifierList(List<String> identifiers)
	{
		this.registeredIdentifiers = identifiers;
		// Sorted order is required by the Collections.binarySearch in isValidID.
		Collections.sort(registeredIdentifiers);
	}

	/**
	 * 
	 * @param connectionID
	 * @return connectionID is registered
	 * @throws Exception
	 */
	public boolean isConnectionIDregistered(String connectionID) throws Exception
	{
		preparedStatementCheckID.setString(1, connectionID);

		resultSet = preparedStatementCheckID.executeQuery();

		return resultSet.next();
	}

	/**
	 * closes all DB access resources
	 */
	public void close()
	{
		try
		{
			if (resultSet != null)
				resultSet.close();

			if (statement != null)
				statement.close();

			if (connect != null)
				connect.close();

		} catch (Exception e)
		{

		}
	}

	@Override
	public void init()
	{
		try {
			startDBAccess();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot access the database", e);
		}

		// If the load fails, identifiers stays the empty list it was created with, and validation
		// then relies only on per-ID database lookups.
		try {
			identifiers = getAllIDs();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		setRegisteredIdentifierList(identifiers);
	}

	@Override
	public boolean isValidID(String connectionID)
	{
		int index = Collections.binarySearch(registeredIdentifiers, connectionID);
		// binarySearch returns a non-negative index only on an exact match.
		if (index > -1)
			return true;

		try {
			// The table holds the IDs without the proxy suffix.
			connectionID = connectionID.replaceFirst(":proxy$", "");
			if (isConnectionIDregistered(connectionID))
			{
				// Both forms are cached, e.g. a miss on "abc:proxy" queries "abc" and then caches
				// "abc" and "abc:proxy"; re-sorting after the append keeps binary search valid.
				identifiers.add(connectionID);
				identifiers.add(connectionID + ":proxy");
				setRegisteredIdentifierList(identifiers);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
