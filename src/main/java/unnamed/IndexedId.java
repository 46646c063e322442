/*
 * Wraps an integer id whose equality and hash depend only on that integer.
 */
package unnamed;

public class IndexedId
{
	protected int value;

	public IndexedId(int theId)
	{
		value = theId;
	}

	public IndexedId(String id)
	{
		// Keeps only the text before the first slash: "42/abc" gives 42; a non-numeric prefix
		// throws NumberFormatException.
		value = Integer.parseInt(id.split("/")[0]);
	}

	public int getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof IndexedId))
			return false;
		if(((IndexedId)other).value != value)
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return value;
	}
}
