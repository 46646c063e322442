package unnamed;

/**
 *  Core Data SQL table defintion - semi-structured. Flat table where tuples of data have unique rows of columns.
 * Each column has data type.
 */
public abstract class TableDefinition {
	/** Derived class should report something in here, a table name separate from the columns that they will manage. 
	 *  Table names follow the 'Z'+<table name> convention. */
	public String tableName;
	/**
	 * Null after the name-only constructor until the subclass fills it in. LinkTable always does.
	 */
	public PurchaseRecord[] columns;
	public String constraintSql;

	protected TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	/** Most models will probably use this */
	protected TableDefinition(String tableName, PurchaseRecord[] columns, String constraint) {
		this(tableName);
		this.columns = columns;
		this.constraintSql = constraint;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("TABLE (");
		buf.append(tableName);
		buf.append(") {\n   ");
		int left = 0;
		// Throws NullPointerException if columns is null. The separator goes between columns only,
		// never after the last one.
		for (PurchaseRecord column : columns) {
			buf.append(column.toString());

			if (left < columns.length - 1) {
				buf.append(", ");
			}
			left++;
		}
		buf.append("\n};");
		return buf.toString();
	}
	

}
