/*
 * Checks connection IDs against a whitespace-separated list read from registeredIDs.txt in the
 * working directory. init reads the tokens, adds each ID and its ":proxy" form, and sorts the
 * result. isValidID binary-searches that list, which is never reloaded afterwards.
 */
package eu.veldeza.udpcomm.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class FileIDManager implements IConnectionIDManager
{
	private String FILE_NAME = "registeredIDs.txt";
	private List<String> registeredIdentifiers = new ArrayList<String>();
	private List<String> identifiers;

	@Override
	public void init()
	{
		try {
			readTextFileIntoList(FILE_NAME);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		setRegisteredIdentifierList(identifiers);
	}

	void readTextFileIntoList(String filepath) throws FileNotFoundException
	{
		identifiers = new ArrayList<String>();
		Scanner s = new Scanner(new File(filepath));
		String identifier;
		while (s.hasNext())
		{
			// Scanner.next already splits on whitespace, so a token "abc" becomes the two entries
			// "abc" and "abc:proxy".
			identifier = s.next().trim();
			identifiers.add(identifier);
			identifiers.add(identifier + ":proxy");
		}
		s.close();
	}

	@Override
	public boolean isValidID(String connectionID)
	{
		int index = Collections.binarySearch(registeredIdentifiers, connectionID);
		if (index > -1)
			return true;
		else
			return false;
	}

	private void setRegisteredIdentifierList(List<String> identifiers)
	{
		this.registeredIdentifiers = identifiers;
		Collections.sort(registeredIdentifiers);
	}
}
