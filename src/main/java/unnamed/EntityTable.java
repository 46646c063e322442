package unnamed;

/** 
 * Major table model where it is tied to a particular object class where it will hold the properties of an instance.
 */
public final class EntityTable extends TableDefinition{
	/**
	 * getTableFor compares this with equals to pick the table.
	 */
	public Class entityClass;
	
	public EntityTable(String tableName, Class entityClass, PurchaseRecord[] columns, String constraint) {
		super(tableName, columns, constraint);
		this.entityClass = entityClass;
	}
}
