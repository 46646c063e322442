/*
 * An immutable sort descriptor made of a required PropertyKey, a direction and an optional value
 * type. A null key throws IllegalArgumentException, and the two-argument constructor leaves
 * valueType null.
 */
package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;

public class MediaSort {
	private final PropertyKey key;
	private final boolean ascending;
	private final Class valueType;
		
	public MediaSort(PropertyKey key, Class valueType, boolean ascending) {
		this.valueType = valueType;
		this.ascending = ascending;
		
		if (key == null) {
			throw new IllegalArgumentException("SortDescriptor: The sort key needs to be specified");
		}
		
		this.key = key;
	}
	
	public MediaSort(PropertyKey key, boolean ascending) {
		this(key, null, ascending);
	}
	
	public final PropertyKey getKey() {
		return this.key;
	}
	
	public final boolean isAscending() {
		return this.ascending;
	}
	
	public final Class getValueType() {
		return this.valueType;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		MediaSort other = (MediaSort) obj;
		// Equality compares only direction and key; valueType is ignored, so two sorts that differ
		// only in value type are equal.
		if (this.ascending != other.ascending) {
			return false;
		}
		if (this.key == null) {
			if (other.key != null) {
				return false;
			}
		}
		else if (!this.key.equals(other.key)) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = 1;
		// Uses the same 1231 and 1237 constants as Boolean.hashCode, and like equals leaves
		// valueType out.
		result = 31 * result + (this.ascending ? 1231 : 1237);
		result = 31 * result + (this.key == null ? 0 : this.key.hashCode());
		return result;
	}
}
