package unnamed;

/**
 * One condition of a LibraryQuery: a property, a value and how they compare. The comparisons are
 * 0 equals, 1 not equals, 2 contains, 3 starts with, 4 contained in, 5 not contained in (the value
 * is then a collection), 6 bitmask set, and 7 to 10 value greater, greater or equal, less, less or
 * equal than the property. DbTransaction turns a condition into SQL.
 */
public final class MediaFilter {
    private final Object value;
    private final PropertyKey property;
    private final int comparison;

    public MediaFilter(Object value, PropertyKey property, int comparison) {
        this.value = value;
        this.property = property;
        this.comparison = comparison;
    }

    public Object getValue() {
        return value;
    }

    public PropertyKey getProperty() {
        return property;
    }

    public int getComparison() {
        return comparison;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaFilter)) {
            return false;
        }
        MediaFilter other = (MediaFilter) obj;
        return comparison == other.comparison
                && (property == null ? other.property == null : property.equals(other.property))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        int result = 31 * comparison + (property == null ? 0 : property.hashCode());
        return 31 * result + (value == null ? 0 : value.hashCode());
    }
}
