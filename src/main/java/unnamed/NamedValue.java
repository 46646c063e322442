/*
 * Pairs a name with a long value. Equality and hash code use only the name, so two instances with
 * the same name but different values are equal.
 */
package unnamed;

public class NamedValue {

	private String name;
	private long value;

	public NamedValue(String name, long value) {
		this.name = name;
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a NamedValue.
		if (getClass() != obj.getClass())
			return false;
		NamedValue other = (NamedValue) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return name + " " + value;
	}
}
