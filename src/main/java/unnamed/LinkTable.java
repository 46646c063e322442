package unnamed;

public final class LinkTable extends TableDefinition {

	private String fromColumn;
	private String toColumn;
	private TableDefinition fromTable;
	private TableDefinition toTable;

	/**
	 * Builds a link without extra columns.
	 */
	public LinkTable(String tableName, String fromKey, TableDefinition fromTable, String toKey, TableDefinition toTable, boolean ordered) {
	    this(tableName, fromKey, fromTable, toKey, toTable, null, ordered);
	}
	
	public LinkTable(String tableName, String fromKey, TableDefinition fromTable, String toKey, TableDefinition toTable, PurchaseRecord[] extraCols, boolean ordered) {
		super(tableName);
		this.fromColumn = fromKey;
		this.fromTable = fromTable;
		this.toColumn = toKey;
		this.toTable = toTable;
		// Column layout is from, to, optional ZINDEX, then the extras. For example, ordered with
		// two extras gives 5 columns: from, to, ZINDEX, e0, e1. Unordered without extras gives 2.
		int defaultColumnCount = 2;
		int fixedColumns = 2;
        int zindex = 0;
        if (ordered) {
            fixedColumns = 3;
            defaultColumnCount = 3;
            zindex = 2;
        }
        int extraColCount = 0;
        if (extraCols != null) {
            extraColCount = extraCols.length;
            defaultColumnCount = fixedColumns + extraColCount;
        }
        
		columns = new PurchaseRecord[defaultColumnCount];
		
		columns[0] = new PurchaseRecord(fromKey, "INTEGER");
		columns[1] = new PurchaseRecord(toKey, "INTEGER");
		if (ordered) { //ordered links get an index column after the two key columns
		    columns[zindex] = new PurchaseRecord("ZINDEX", "integer");
		}
		int eo = 0;
		if (extraColCount > 0) { //now add in any extra columns
		    
    		for(int i=fixedColumns; i < defaultColumnCount; i++) {
    			columns[i] = extraCols[eo++];
    			
    		}		    
		}
		//Add in the UNIQUE constraint block
		constraintSql = "UNIQUE (" + fromKey + "," + toKey + ") ON CONFLICT REPLACE";
	}
	
	/**
	 * Return the column name where the given table exists in/on. Note if the table is not found, will return null.
	 * @param t
	 * @return The column name of this join linke connected to a particular table
	 */
	public String getColumnFor(TableDefinition t) {
		// Tables are compared by reference. When fromTable and toTable are the same object,
		// fromColumn is returned.
		if (t == fromTable) {
			return this.fromColumn;
		} else if (t == toTable) {
			return this.toColumn;
		}
		return null;
	}
	
}
