package unnamed;

/**
 * Keeps distinct ints in ascending order. Only positions 0 to size()-1 hold list elements.
 */
public class SortedIntList implements Cloneable {

	private int[] values;

	private int size;
	
	/**
	 * Creates a new SortedIntList
	 */
	public SortedIntList() { this(10); }

	/**
	 * Creates a new SortedIntList with the given initial capacity.
	 *
	 * @param initialCapacity the initial capacity of the SortedIntList
	 */
	public SortedIntList(int initialCapacity) {
		values = new int[initialCapacity];
		size = 0;
	}

	public int get(int position) {
		return values[position];
	}
	
	/**
	 * Returns the index of key, or ~insertionPoint when key is absent. For example, with [2,5,9]
	 * and key 6 it returns ~2, which is -3. The loop keeps a[low] < key <= a[high].
	 */
	private int binarySearch(int [] a, int start, int len, int key)
	{
			int low = start - 1;
			int high = start + len;
			while (high - low > 1)
			{
					int guess = (high + low) / 2;
					if (a[guess] < key)
							low = guess;
					else
							high = guess;
			}
			if (high == start + len)
					return ~(start + len);
			else if (a[high] == key)
					return high;
			else
					return ~high;
	}

	/**
	 * Return a copy of this SortedIntList object. The values array is copied as well.
	 *
	 * @return the new SortedIntList.
	 */
	public SortedIntList copy() {
		try {
			// The values array is cloned so that adds and removes on the copy leave this list
			// unchanged.
			SortedIntList newObject = (SortedIntList) super.clone();

			// now clone the values array
			newObject.values = values.clone();
			return newObject;
		} catch (CloneNotSupportedException ex) {
			// return null to signal the object would not be cloned
			return null;
		}
	}

	public int size() {
		return size;
	}

	public void add(int theElement) {
		//
		// Find insertion point.
		//
		int insertionPoint = binarySearch(values, 0, size, theElement);

		if (insertionPoint < 0) {
			insertionPoint = ~insertionPoint;
		} else {
			// Duplicates are ignored, which keeps every element unique.
			return; //If we already have this value, don't add it again
		}
		
		if (size >= values.length) {
			//
			// Grow array.
			//
			int[] newValues = new int[size + Math.max(size / 2, 8)];

			System.arraycopy(values, 0, newValues, 0, values.length);
			values = newValues;
		}

		//
		// Make room for the new element.
		//
		int elementsToShift = (size - insertionPoint);

		if (elementsToShift != 0) {
			System.arraycopy(values, insertionPoint, values, insertionPoint + 1, elementsToShift);
		}

		//
		// Insert element.
		//
		values[insertionPoint] = theElement;
		size++;
	}

	/**
	 * Get the first element of this SortedIntList.
	 *
	 * @return The first element, or -1 if the list is empty
	 */
	public int first() {
		if (size > 0) {
			return values[0];
		}
		return -1;
	}

	public void remove(int theElement) {
		// Removing a value that is not present does nothing.
		int removeIndex = binarySearch(values, 0, size, theElement);
		if (removeIndex >= 0) {
			//Remove the item by shifting all later elements back one slot
			System.arraycopy(values, removeIndex + 1, values, removeIndex, size - (removeIndex + 1));
			size--;
		}
	}

	/**
	 * Create a copy of this SortedIntList object. The values array is copied as well.
	 *
	 * @return The new copied object.
	 */
	@Override
	public Object clone() {
		return copy();
	}
}
