package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The logical data model to the database. It represents database resources (tables, indices and
 * triggers) as well as mapping physical database object (tables) to high level entities
 * (properties, objects, collections). The canonical example of this are the Media Item and Group
 * tables. The Media item table provides in its columns access to the several object properties
 * that of a MediItem and the Group table does the same for MediaItemGroup.
 */
public class DataModel {
	/** Subset of constant key names used in sql statements **/
	public final static PropertyKey idColumn = new PropertyKey("_id", 0L);
	/** Columns of the share event tables: the shared item's row and the participant's row. */
	public final static String shareFromEventsColumn = SharedFromInfo.itemsSharedFromKey.getName();
	public final static String shareFromParticipantColumn = SharedFromInfo.sharedFromKey.getName();
	public final static String shareToEventsColumn = SharedToInfo.itemsSharedToKey.getName();
	public final static String shareToParticipantColumn = SharedToInfo.sharedToKey.getName();
	/**
	 * Column names taken from the share event keys, for use in hand-built SQL.
	 */
	public final static String itemsSharedFromColumn = SharedFromInfo.itemsSharedFromKey.getName();
	public final static String sharedFromColumn = SharedFromInfo.sharedFromKey.getName();
	public final static String itemsSharedToColumn = SharedToInfo.itemsSharedToKey.getName();
	public final static String sharedToColumn = SharedToInfo.sharedToKey.getName();
	
    // column type codes: 0 text, 1 integer, 2 long, 3 double, 4 float, 5 url, 6 date
    PurchaseRecord[] itemAddedColumns = new PurchaseRecord[]{
        new PurchaseRecord(MediaItem.dateAddedKey, "long", 6),
        new PurchaseRecord(MediaItem.dateSharedKey, "long", 6)
    };
    PurchaseRecord[] groupAddedColumns = new PurchaseRecord[]{
            new PurchaseRecord(MediaItemGroup.itemCountKey, "long", 6)
    };
    /**
     * Added by buildExtraStatements, separately from the main upgrade.
     */
    PurchaseRecord[] itemLateColumns = new PurchaseRecord[]{
        new PurchaseRecord(MediaItem.cloudIdKey, "varchar", 0)
    };

    /* Fixed array of physical tables - index 0 is media item, 1 is group, 2 is participant, 3 and 4 the share event tables */
	private EntityTable[] tables = new EntityTable[5];
	
	/**
	 * media item table
	 */
	private EntityTable itemTable;
	
	/**
	 * group table
	 */
	private EntityTable groupTable;
	
	/**
	 *  participant of a sharing session
	 */
	private EntityTable participantTable;
	
	/**
	 *  Links items and groups
	 */
	private LinkTable groupEntryLink;
	
	/**
	 * Share-from events table
	 */
	private EntityTable shareFromTable;
	
	/**
	 * Share-to events table
	 */
	private EntityTable shareToTable;
	/**
	 * These name the same physical tables as shareFromTable and shareToTable, seen as
	 * item-to-participant joins. They are not added to allTables.
	 */
	private LinkTable shareFromLink;
	private LinkTable shareToLink;
	
	/**
	 * Holds one map per index of tables, keyed by the rule key name.
	 */
	private HashMap<String,CascadeRule>[] cascadeRules;
	private ArrayList<TableDefinition> allTables;
	
	public DataModel() {
		//The very top level, the entity tables
		itemTable = createItemTable();
		// The entity tables must exist before the links, because the links hold references to
		// them.
		groupTable = createGroupTable();
		participantTable = createParticipantTable();
		tables[0] = itemTable;
		tables[1] = groupTable;
		tables[2] = participantTable;
		
		//Next the Links, Key/Foreign Key model elements
		groupEntryLink = createGroupEntryLink();
		
		shareFromTable = createShareFromTable();
		shareToTable = createShareToTable();
		shareFromLink = createShareFromLink();
		shareToLink = createShareToLink();
		tables[3] = shareFromTable;
		tables[4] = shareToTable;
		
		//now init the cascade data
		cascadeRules = new HashMap[tables.length];
		for(int i=0; i<cascadeRules.length; i++) {
			cascadeRules[i] = new HashMap<String,CascadeRule>();
		}

		registerItemRules();
		registerNoRules();
		registerParticipantRules();
		registerShareRules();
		// Lists the five entity tables first, then the group entry link. The share links are left
		// out because their tables are already listed.
		allTables = new ArrayList<TableDefinition>();
		for(EntityTable table:tables) {
			allTables.add(table);
		}
		allTables.add(groupEntryLink);
	}

	/**
	 * Ensure that the trigger is cleaned up prior to create
	 */
	private String dropTriggerSql(String tableName) {
		// Only the delete_ cascade triggers are dropped. The count triggers use IF NOT EXISTS, so
		// an existing one is kept unchanged.
		return "DROP TRIGGER IF EXISTS " + "delete_" + tableName;
	}
	
	private String subtractCountTriggerSql(String link, String columnName, String table, String countColumn){
		// For example, deleting a ZMEDIAGROUPENTRY row with ZGROUP 7 turns the count of group 7
		// from 3 into 2. A NULL count becomes 0, because NULL - 1 is NULL. A count of 0 becomes
		// -1.
		return "CREATE TRIGGER IF NOT EXISTS [subtracting_" + link + "] AFTER DELETE ON [" +
			    link + "] FOR EACH ROW BEGIN UPDATE " + table + " SET " + countColumn + " = coalesce(" + countColumn + 
			    " -1,0)  WHERE " + table + "." + idColumn.getName() + " = old." + columnName + "; END";
	}
	
	/**
	 * Build the sql TRIGGER statement for the given table. The map is table name (key) + property (value) pairs.
	 *  
	 * @param tableName
	 * @param cascadeChildAndColumn A Map of table names + columnNames to drop
	 */
	private String deleteCascadeTriggerSql(String tableName, Map<String,String> cascadeChildAndColumn) {
		// The map must not be empty: SQLite rejects a trigger body with no statements. HashMap
		// order makes the order of the child deletes unspecified.
		StringBuilder buf = new StringBuilder();
		buf.append("CREATE TRIGGER IF NOT EXISTS [");
		buf.append("delete_");
		buf.append(tableName);
		buf.append("] BEFORE DELETE ON [");
		buf.append(tableName);
		buf.append("] FOR EACH ROW BEGIN");
		for(Map.Entry<String, String> entry: cascadeChildAndColumn.entrySet()) {
			buf.append(" DELETE FROM ");
			buf.append(entry.getKey());
			buf.append(" WHERE ");
			buf.append(entry.getValue());
			buf.append(" = old.");
			buf.append(idColumn.getName());
			buf.append("; ");
		}
		buf.append("END");
		return buf.toString();
	}
	
	/**
	 * Program a simple update driven by the foreignKey where it will select the new value needed.
	 * @param link The link/join table we want to update with new data.
	 * @param fkColumn The column who contains the key 
	 * @param foreignTable The foreign table to query for data.
	 * @param fkValueColumn The column in the foreign table to query for the new value
	 * @param idColumn The column to match the foreign key with
	 * @param valueColumn The column in the link table to place the new value into. It should match the non-fk link column
	 */
	private List<String> updateForeignKeySql(String link, String fkColumn, String foreignTable, String fkValueColumn, String idColumn, String valueColumn) {
		List<String> out = null;
		// Returns null when link or fkColumn is null. Callers check for that before addAll.
		if (link != null && fkColumn != null) {
			out = new ArrayList<String>(1);
			StringBuilder buf = new StringBuilder();
			// There is no outer WHERE, so every link row is rewritten. Rows with no matching
			// foreign row get NULL. For the share-from upgrade this sets recipient to the
			// participant's sharedId, where the participant _id equals the row's sharedFrom value.
			buf.append("UPDATE " + link + " SET " + fkColumn + " = ( SELECT " + fkValueColumn + " FROM " + foreignTable + " WHERE " + 
			idColumn + " = " + valueColumn + " );");
			out.add(buf.toString());
		}
		return out;
	}

	/**
	 * Misc service method for upgrades. Accepts an array of columns to add to the given table.
	 */
	private List<String> addColumnsSql(String table, PurchaseRecord[] toAdd) {
	    List<String> out = null;
	    // A null array yields null rather than an empty list. SQLite adds one column per ALTER
	    // TABLE, hence one statement per record, for example "ALTER TABLE ZMEDIAGROUP ADD <name>
	    // long;".
	    if (toAdd != null) {
	        out = new ArrayList<String>(toAdd.length);
	        for(int i =0; i < toAdd.length; i++){
	            PurchaseRecord rec = toAdd[i];
    	        StringBuilder buf = new StringBuilder();
    	        buf.append("ALTER TABLE ");
    	        buf.append(table);
    	        buf.append(" ADD ");
    	        buf.append(rec.productId);
    	        buf.append(" ");
    	        buf.append(rec.type);
    	        buf.append(";");
    	        out.add(buf.toString());
	        }
	    }
	    return out;
	}

	private void addCascadeRule(CascadeRule rule, int tableIndex) {
		// A second rule with the same key name replaces the first for that table.
		cascadeRules[tableIndex].put(rule.keyName, rule);
	}

	private EntityTable createItemTable() {
		// The column order here is the order RowMapper.readRow assumes for cursor columns. The
		// UNIQUE clause makes an insert with an existing persistentId and deviceId pair replace
		// the old row.
		return new EntityTable("ZMEDIAITEM", MediaItem.class, new PurchaseRecord[]{
			new PurchaseRecord(idColumn, "INTEGER PRIMARY KEY autoincrement", 2),
			new PurchaseRecord(MediaItem.titleKey, "varchar", 0),
			new PurchaseRecord(MediaItem.persistentIdKey, "varchar", 0),
			new PurchaseRecord(MediaItem.mediaTypeKey, "integer", 1),
			new PurchaseRecord(MediaItem.artistKey, "varchar", 0),
			new PurchaseRecord(MediaItem.durationKey, "DOUBLE", 3),
			new PurchaseRecord(MediaItem.locationKey, "varchar", 5),
			new PurchaseRecord(MediaItem.albumKey, "varchar", 0),
			new PurchaseRecord(MediaItem.genreKey, "varchar", 0),
			new PurchaseRecord(MediaItem.artworkKey, "varchar", 5),
			new PurchaseRecord(MediaItem.dateCreatedKey, "long", 6),
			new PurchaseRecord(MediaItem.thumbnailKey, "varchar", 5),
			new PurchaseRecord(MediaItem.mimeTypeKey, "varchar", 0),
			new PurchaseRecord(MediaItem.deviceIdKey, "varchar", 0),
			new PurchaseRecord(MediaItem.descriptionKey, "varchar", 0),
			new PurchaseRecord(MediaItem.fileSizeKey, "long", 2),
			new PurchaseRecord(MediaItem.dateModifiedKey, "long", 6),
			new PurchaseRecord(MediaItem.lastPlayedKey, "long", 6),
			new PurchaseRecord(MediaItem.composerKey, "varchar", 0),
			new PurchaseRecord(MediaItem.trackNumberKey, "integer", 1),
			new PurchaseRecord(MediaItem.discNumberKey, "integer", 1),
			new PurchaseRecord(MediaItem.playCountKey, "integer", 1),
			new PurchaseRecord(MediaItem.releaseDateKey, "long", 6),
			new PurchaseRecord(MediaItem.bookmarkKey, "DOUBLE", 3),
			new PurchaseRecord(MediaItem.widthKey, "integer", 1),
			new PurchaseRecord(MediaItem.heightKey, "integer", 1),
			new PurchaseRecord(MediaItem.ratingKey, "integer", 1),
			new PurchaseRecord(MediaItem.flagsKey, "integer", 1),
			new PurchaseRecord(MediaItem.yearKey, "integer", 1),
			new PurchaseRecord(MediaItem.bitRateKey, "integer", 1),
			new PurchaseRecord(MediaItem.sampleRateKey, "integer", 1),
			new PurchaseRecord(MediaItem.channelCountKey, "integer", 1),
			new PurchaseRecord(MediaItem.orientationKey, "integer", 1),
			new PurchaseRecord(MediaItem.shareStateKey, "integer", 1),
			new PurchaseRecord(MediaItem.likeCountKey, "integer", 1),
			new PurchaseRecord(MediaItem.aspectRatioKey, "FLOAT", 4),
			new PurchaseRecord(MediaItem.commentCountKey, "integer", 1),
			new PurchaseRecord(MediaItem.viewCountKey, "integer", 1),
			new PurchaseRecord(MediaItem.privacyKey, "integer", 1),
			new PurchaseRecord(MediaItem.syncStateKey, "integer", 1),
			new PurchaseRecord(MediaItem.storageStateKey, "integer", 1),
			new PurchaseRecord(MediaItem.uploadStateKey, "integer", 1),
			new PurchaseRecord(MediaItem.sourceTypeKey, "integer", 1),
			new PurchaseRecord(MediaItem.deletedKey, "integer", 1),
			new PurchaseRecord(MediaItem.dateAddedKey, "long", 6),
			new PurchaseRecord(MediaItem.dateSharedKey, "long", 6),
			new PurchaseRecord(MediaItem.cloudIdKey, "varchar", 0),
			// the title without diacritics the items are sorted and searched by (setTitle fills it)
			new PurchaseRecord(MediaItem.normalizedTitleKey, "varchar", 0),
			// what the scanner and the cloud refresh write and the transfers and pages read back
			new PurchaseRecord(MediaItem.fileNameKey, "varchar", 0),
			new PurchaseRecord(MediaItem.GLOBAL_PERSISTENT_ID, "varchar", 0),
			new PurchaseRecord(MediaItem.localFileLocationKey, "integer", 1),
			new PurchaseRecord(MediaItem.localFileOriginKey, "integer", 1),
			new PurchaseRecord(MediaItem.assetSourceKey, "varchar", 0),
			new PurchaseRecord(MediaItem.containerFileTypeKey, "integer", 1),
			new PurchaseRecord(MediaItem.videoCodecsKey, "integer", 1),
			new PurchaseRecord(MediaItem.audioCodecsKey, "integer", 1),
			new PurchaseRecord(MediaItem.scanFlagsKey, "integer", 1),
			new PurchaseRecord(MediaItem.lastItemSharedFromDateKey, "long", 6),
			new PurchaseRecord(MediaItem.lastItemSharedToDateKey, "long", 6),
			// where the item is and what can be done with it (MediaItemManager reads 0x60b for share)
			new PurchaseRecord(MediaItem.attributesKey, "integer", 1)},
			"UNIQUE (" + MediaItem.persistentIdKey + "," + MediaItem.deviceIdKey + ") ON CONFLICT REPLACE");
	}

	private EntityTable createGroupTable() {
		return new EntityTable("ZMEDIAGROUP", MediaItemGroup.class, new PurchaseRecord[]{
			new PurchaseRecord(idColumn, "INTEGER PRIMARY KEY autoincrement", 2),
			new PurchaseRecord(MediaItemGroup.groupTypeKey, "integer", 1),
			new PurchaseRecord(MediaItemGroup.flagsKey, "integer", 1),
			new PurchaseRecord(MediaItemGroup.descriptionKey, "varchar", 0),
			new PurchaseRecord(MediaItemGroup.title, "varchar", 0),
			new PurchaseRecord(MediaItemGroup.dateCreatedKey, "long", 6),
			new PurchaseRecord(MediaItemGroup.dateModifiedKey, "long", 6),
			new PurchaseRecord(MediaItemGroup.deviceIdKey, "varchar", 0),
			new PurchaseRecord(MediaItemGroup.persistentId, "varchar", 0),
			new PurchaseRecord(MediaItemGroup.parentGroupIdKey, "varchar", 0),
			new PurchaseRecord(MediaItemGroup.itemCountKey, "integer", 1)},
			"UNIQUE (" + MediaItemGroup.persistentId + "," + MediaItemGroup.deviceIdKey + ") ON CONFLICT REPLACE");
	}

	private EntityTable createParticipantTable() {
		return new EntityTable("ZSHAREPARTICIPANT", MediaShareParticipant.class, new PurchaseRecord[]{
			new PurchaseRecord(idColumn, "INTEGER PRIMARY KEY autoincrement", 2),
			new PurchaseRecord(MediaShareParticipant.typeKey, "integer", 1),
			new PurchaseRecord(MediaShareParticipant.stateKey, "integer", 1),
			new PurchaseRecord(MediaShareParticipant.dateCreatedKey, "long", 6),
			new PurchaseRecord(MediaShareParticipant.dateModifiedKey, "long", 6),
			new PurchaseRecord(MediaShareParticipant.nameKey, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.displayNameKey, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.avatarUrlKey, "varchar", 5),
			new PurchaseRecord(MediaShareParticipant.accountIdKey, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.providerKey, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.sharedId, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.lastSharedFromDate, "long", 6),
			new PurchaseRecord(MediaShareParticipant.email, "varchar", 0),
			new PurchaseRecord(MediaShareParticipant.lastSharedToDate, "long", 6)},
			"UNIQUE (" + MediaShareParticipant.providerKey + "," + MediaShareParticipant.sharedId + ") ON CONFLICT REPLACE");
	}

	private EntityTable createShareFromTable() {
		return new EntityTable("ZSHAREFROMEVENTS", SharedFromInfo.class, new PurchaseRecord[]{
			new PurchaseRecord(idColumn, "INTEGER PRIMARY KEY autoincrement", 2),
			new PurchaseRecord(SharedFromInfo.itemsSharedFromKey, "long", 2),
			new PurchaseRecord(SharedFromInfo.sharedFromKey, "long", 2),
			new PurchaseRecord(SharedFromInfo.dateKey, "long", 6),
			new PurchaseRecord(SharedFromInfo.messageKey, "varchar", 0),
			new PurchaseRecord(SharedFromInfo.recipientKey, "varchar", 0)},
			"UNIQUE (" + SharedFromInfo.itemsSharedFromKey + "," + SharedFromInfo.sharedFromKey + ") ON CONFLICT REPLACE");
	}

	private EntityTable createShareToTable() {
		return new EntityTable("ZSHARETOEVENTS", SharedToInfo.class, new PurchaseRecord[]{
			new PurchaseRecord(idColumn, "INTEGER PRIMARY KEY autoincrement", 2),
			new PurchaseRecord(SharedToInfo.itemsSharedToKey, "long", 2),
			new PurchaseRecord(SharedToInfo.sharedToKey, "long", 2),
			new PurchaseRecord(SharedToInfo.dateKey, "long", 6),
			new PurchaseRecord(SharedToInfo.messageKey, "varchar", 0),
			new PurchaseRecord(SharedToInfo.recipientKey, "varchar", 0)},
			"UNIQUE (" + SharedToInfo.itemsSharedToKey + "," + SharedToInfo.sharedToKey + ") ON CONFLICT REPLACE");
	}

	private LinkTable createShareFromLink() {
		// Uses the same table name as createShareFromTable, so both definitions describe one
		// physical table.
		return new LinkTable("ZSHAREFROMEVENTS", SharedFromInfo.itemsSharedFromKey.getName(), itemTable, SharedFromInfo.sharedFromKey.getName(), participantTable, false);
	}

	private LinkTable createShareToLink() {
		return new LinkTable("ZSHARETOEVENTS", SharedToInfo.itemsSharedToKey.getName(), itemTable, SharedToInfo.sharedToKey.getName(), participantTable, false);
	}

	private LinkTable createGroupEntryLink() {
		// Ordered, so the link also gets a ZINDEX column. ZGROUP refers to groupTable and ZITEM to
		// itemTable.
		return new LinkTable("ZMEDIAGROUPENTRY", "ZGROUP", groupTable, "ZITEM", itemTable, true);
	}
	
	private void registerItemRules() {
		CascadeRule rule1 = new CascadeRule(MediaItem.groupNamesKey.getName(), MediaItemGroup.title.getName(), itemTable, groupTable, groupEntryLink);
		CascadeRule rule2 = new CascadeRule(MediaItem.groupIdsKey.getName(), MediaItemGroup.persistentId.getName(), itemTable, groupTable, groupEntryLink);
		// Index 0 is the media item table in tables.
		int itemIndex = 0;
		addCascadeRule(rule1, itemIndex);
		addCascadeRule(rule2, itemIndex);		
	}
	
	/**
	 * Index 1, the group table, gets no cascade rules.
	 */
	private void registerNoRules() {
	}
	
	
	private void registerParticipantRules() {
		CascadeRule rule1 = new CascadeRule(MediaItem.sharedFromIdsKey.getName(), MediaShareParticipant.sharedId.getName(), itemTable, participantTable, shareFromLink);
		CascadeRule rule2 = new CascadeRule(MediaItem.sharedToIdsKey.getName(), MediaShareParticipant.sharedId.getName(), itemTable, participantTable, shareToLink);
		int partIndex = 0;
		addCascadeRule(rule1, partIndex);
		addCascadeRule(rule2, partIndex);	
	}
	
	private void registerShareRules() {
		CascadeRule rule1 = new CascadeRule(MediaShareParticipant.itemsSharedFrom.getName(), null, participantTable, itemTable, shareFromLink);
		CascadeRule rule2 = new CascadeRule(MediaShareParticipant.itemSharedTo.getName(), null, participantTable, itemTable, shareToLink);
		// Index 2 is the participant table.
		int partIndex = 2;
		addCascadeRule(rule1, partIndex);
		addCascadeRule(rule2, partIndex);
	}

	/**
	 * Create the trigger statements of the schema.
	 */
	List<String> buildTriggerStatements() {
		// Deleting an item removes its group entries and share event rows. Each removed group
		// entry then fires the subtracting trigger, which lowers that group's item count.
		List<String> out = new ArrayList<String>();
		
		HashMap<String, String> triggerMap = new HashMap<String, String>();
		triggerMap.put("ZMEDIAGROUPENTRY", "ZITEM");
		triggerMap.put("ZSHAREFROMEVENTS", SharedFromInfo.itemsSharedFromKey.getName());
		triggerMap.put("ZSHARETOEVENTS", SharedToInfo.itemsSharedToKey.getName());
		String trigger1Sql = deleteCascadeTriggerSql("ZMEDIAITEM", triggerMap);		
		out.add(trigger1Sql);
		
		triggerMap = new HashMap<String, String>();
		triggerMap.put("ZMEDIAGROUPENTRY", "ZGROUP");
		String trigger2Sql = deleteCascadeTriggerSql("ZMEDIAGROUP", triggerMap);
		out.add(trigger2Sql);
		
		triggerMap = new HashMap<String, String>();
		triggerMap.put("ZSHAREFROMEVENTS", SharedFromInfo.sharedFromKey.getName());
		triggerMap.put("ZSHARETOEVENTS", SharedToInfo.sharedToKey.getName());
		String trigger3Sql = deleteCascadeTriggerSql("ZSHAREPARTICIPANT", triggerMap);
		out.add(trigger3Sql);
		
		// Created with IF NOT EXISTS and not dropped by dropTriggerStatements, so an existing
		// version stays in place.
		String countSql = subtractCountTriggerSql("ZMEDIAGROUPENTRY", "ZGROUP", "ZMEDIAGROUP", MediaItemGroup.itemCountKey.getName());
		out.add(countSql);
		
		countSql = addingGroupCountTriggerSql("ZMEDIAGROUP", MediaItemGroup.itemCountKey.getName(), MediaItemGroup.persistentId.getName(), MediaItemGroup.parentGroupIdKey.getName());
		out.add(countSql);
		
		return out;
	}
	
	

	public EntityTable getTableAt(int index) {
		// Valid indexes are 0 to 4. Anything else throws ArrayIndexOutOfBoundsException.
		return tables[index];
	}
	
	/**
	 * Return a physical table for the given entity class. 
	 * @param objectClass
	 * @throws IllegalArgumentException if no table was previously registered.
	 */
	public EntityTable getTableFor(Class objectClass) {
		// The class must match exactly. A subclass of an entity class is not found and throws.
		for(EntityTable table: tables) {
			if (table.entityClass.equals(objectClass)) {
				return table;
			}
		}
		throw new IllegalArgumentException("DataModel: unknown entity: " + objectClass.getName());
	}
	
	public EntityTable getTableOf(PropertyBag bag) {
		// Uses the runtime class, so the bag must be an instance of exactly one registered entity
		// class.
		Class clz = bag.getClass();
		return getTableFor(clz);
	}
	
	public CascadeRule getCascadeRule(int tableIndex, String keyName) {
		// Returns null when no rule exists for that key on that table.
		return cascadeRules[tableIndex].get(keyName);
	}
	
	private String addingGroupCountTriggerSql(String ZMEDIAGROUP,
			String name, String name2, String name3) {
		// After a row of the given table is deleted, every row whose name2 column equals the
		// deleted row's name3 value has its name count lowered by one. NULL counts become 0.
		return "CREATE TRIGGER IF NOT EXISTS [adding_group_count_" + ZMEDIAGROUP + "] AFTER DELETE ON [" +
			    ZMEDIAGROUP + "] FOR EACH ROW BEGIN UPDATE " + ZMEDIAGROUP + " SET " + name + " = coalesce(" + name + 
			    " -1,0)  WHERE " + ZMEDIAGROUP + "." + name2 + " = old." + name3 + "; END";
	}

	/* ********* Sqlite Table Model **********/
	
	List<String> dropTriggerStatements() {
	    List<String> out = new ArrayList<String>();
	    String sql = dropTriggerSql("ZMEDIAITEM");
	    out.add(sql);
	    sql = dropTriggerSql("ZMEDIAGROUP");
	    out.add(sql);
	    sql = dropTriggerSql("ZSHAREPARTICIPANT"); 
	    out.add(sql);
	    return out;
	}
	
	/**
	 * Create a block of statements required for the pmd/library schema after a given version.
	 */
	List<String> buildUpgradeStatements(){
	    // Forces the debug level so the upgrade's own logging is visible.
	    AppLog.setLevel("RP-MediaLibrary", 3);
	    AppLog.error("RP-MediaLibrary", "Database update needs to happen!!!");
	    List<String> out = new ArrayList<String>();
	    
	    //Add new table for share-from events
	    String sql = DbTransaction.buildCreateTableSql(shareFromTable);
	    // The order matters. The new table is created, the old rows are copied, the old table is
	    // dropped, and only then is recipient filled, since it updates the copied rows.
	    out.add(sql);
		
		//Transfer existing data to the new table
		sql = "INSERT INTO ZSHAREFROMEVENTS ( " + SharedFromInfo.itemsSharedFromKey.getName() + " , " + SharedFromInfo.sharedFromKey.getName() + " ) " +
				" SELECT " + SharedFromInfo.itemsSharedFromKey.getName() + " , " + SharedFromInfo.sharedFromKey.getName() + " FROM ZSHAREDFROM";
		out.add(sql);
		
		//Drop old data table
		sql = "DROP TABLE " + "ZSHAREDFROM";
		out.add(sql);
		
	    //Fill in the recipient key from the participant table
	    List<String> extraSql = updateForeignKeySql("ZSHAREFROMEVENTS", SharedFromInfo.recipientKey.getName(), "ZSHAREPARTICIPANT", MediaShareParticipant.sharedId.getName(), idColumn.getName(), SharedFromInfo.sharedFromKey.getName());
		if (extraSql != null) {
			out.addAll(extraSql);
		}
		
		//Add new table for share-to events
	    sql = DbTransaction.buildCreateTableSql(shareToTable);
	    out.add(sql);
	    
	    //Transfer existing data to the new table
	    sql = "INSERT INTO ZSHARETOEVENTS ( " + SharedToInfo.itemsSharedToKey.getName() + " , " + SharedToInfo.sharedToKey.getName() + " ) " +
                " SELECT " + SharedToInfo.itemsSharedToKey.getName() + " , " + SharedToInfo.sharedToKey.getName() + " FROM ZSHAREDTO";
        out.add(sql);

        //Drop old data table
        sql = "DROP TABLE " + "ZSHAREDTO";
        out.add(sql);
        
	    //Fill in the recipient key from the participant table
	    extraSql = updateForeignKeySql("ZSHARETOEVENTS", SharedToInfo.recipientKey.getName(), "ZSHAREPARTICIPANT", MediaShareParticipant.sharedId.getName(), idColumn.getName(), SharedToInfo.sharedToKey.getName());
		if (extraSql != null) {
			out.addAll(extraSql);
		}
	    
	    //Now drop and recreate the triggers
	    extraSql = dropTriggerStatements();
		if (extraSql != null) {
			out.addAll(extraSql);
		}

	    extraSql = buildTriggerStatements();
	    if (extraSql != null) {
	    	out.addAll(extraSql);
	    }
	    
        //Add the new item columns 
        extraSql = addColumnsSql("ZMEDIAITEM", itemAddedColumns);
        if (extraSql != null) {
          out.addAll(extraSql);
        }
        
        //Add the new group table column
        extraSql = addColumnsSql("ZMEDIAGROUP", groupAddedColumns);
        if (extraSql != null) {
          out.addAll(extraSql);
        }
	    return out;
	}
	
	public List<String> buildExtraStatements(){
	    AppLog.setLevel("RP-MediaLibrary", 3);
	    AppLog.error("RP-MediaLibrary", "Database update needs to happen!!!");
	    // Adds only the late item columns, separately from buildUpgradeStatements.
	    List<String> out = new ArrayList<String>();
	    //Add the late item columns
        List<String> extraSql = addColumnsSql("ZMEDIAITEM", itemLateColumns);
        if (extraSql != null) {
          out.addAll(extraSql);
        }
	    
	    return out;
	}
	
	public List<TableDefinition> getTables() {
		// Returns the same internal list on every call, so any change a caller makes is visible to
		// everyone.
		return allTables;
	}
}
