package unnamed;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.io.File;
import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbTransaction extends SQLiteOpenHelper {
    /**
     * Keyed by class name, so each class is searched for its constructor only once.
     */
    private HashMap<String, Constructor<?>> constructorCache = new HashMap<String, Constructor<?>>();
    /**
     * Holds the class names Map and boolean in that order. findConstructor compares them one by
     * one.
     */
    private final String[] constructorParamTypes = new String[2];

    private static final int DATABASE_VERSION = 3;

    private SQLiteDatabase db;
    private int transactionDepth = 0;
    private DataModel schema;
    // Counts queries between cache compactions.
    private int cacheCycleCount = 0;

    WeakValueSparseArray<PropertyBag> itemCache;
    WeakValueSparseArray<PropertyBag> groupCache;
    WeakValueSparseArray<PropertyBag> participantCache;

    public DbTransaction(Context context) {
        super(context, "medialibrary.db", null, DATABASE_VERSION);
        schema = new DataModel();

        constructorParamTypes[0] = Map.class.getName();
        constructorParamTypes[1] = boolean.class.getName();

        transactionDepth = 0;

        itemCache = new WeakValueSparseArray<>();
        groupCache = new WeakValueSparseArray<>();
        participantCache = new WeakValueSparseArray<>();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.debug("RP-MediaLibrary", "createTables");

        List<String> sqlStatements = new ArrayList<String>();

        // create table statements
        for (TableDefinition table: schema.getTables()) {
            sqlStatements.add(buildCreateTableSql(table));
        }
        
        for (String statement: schema.buildTriggerStatements()) {
            sqlStatements.add(statement);
        }
        executeSql(sqlStatements, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        AppLog.debug("RP-MediaLibrary", "onOpen");
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps run in version order, so going from 1 to 3 applies the version 2 upgrade before
        // the version 3 one. Version pairs not listed leave the schema unchanged.
        if (oldVersion == 1) {
            switch (newVersion) {
                case 2:
                    upgradeToVersion2(db);
                    break;
                case 3:
                    upgradeToVersion2(db);
                    upgradeToVersion3(db);
                    break;
            }
        } else if (oldVersion == 2) {
            switch (newVersion) {
                case 3:
                    upgradeToVersion3(db);
                    break;
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening the database with an older DATABASE_VERSION throws instead of running with a
        // newer schema.
        String msg = "Not possible to downgrade database from version " + oldVersion + " to " + newVersion + ".";
        throw new DbException(msg);
    }

    private void upgradeToVersion2(SQLiteDatabase db) {
        List<String> sqlStatements;
        // The schema statements are executed before the data migration runs.
        sqlStatements = schema.buildUpgradeStatements();
        executeSql(sqlStatements, db);
        migrateV1ToV2(db);
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        List<String> sqlStatements = schema.buildExtraStatements();
        executeSql(sqlStatements, db);
        migrateV2ToV3(db);
    }

    // Formats a value as an SQL literal; strings are quoted and escaped.
    private String toSqlValue(Object value) {
        if (value instanceof Date) {
            return Long.toString(((Date)value).getTime());
        } else if (value instanceof Number) {
            return String.valueOf(value);
        }
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * With a null tableName the column stays bare. Otherwise a column covered by a cascade rule is
     * taken from the joined parent table, and any other column from the base table.
     */
    private String qualifyColumn(String columnName, int tableId, String tableName) {
        if (tableName != null) {
            CascadeRule r = schema.getCascadeRule(tableId, columnName);
            if (r != null) {
                return r.parent.tableName + "." + r.columnName;
            } else {
                return tableName + "." + columnName;
            }
        }
        return columnName;
    }

    private String buildCondition(MediaFilter filter, int tableId, String tableName) {
        PropertyKey key = filter.getProperty();
        String columnName = key.getName();
        Object value = filter.getValue();
        int compare = filter.getComparison();

        // for WHERE queries that can involve multiple tables, we scope each
        // column to its corresponding table
        columnName = qualifyColumn(columnName, tableId, tableName);

        StringBuilder queryCondition = new StringBuilder();
        switch (compare) {
            case 0: // equals
                queryCondition.append(columnName);
                if (value != null) {
                    queryCondition.append(" = ");
                    queryCondition.append(toSqlValue(value));
                } else {
                    queryCondition.append(" IS NULL");
                }
                break;
            // SQL "!=" yields NULL for a NULL column, so without the added "OR IS NULL" those rows
            // would be excluded from a not-equals match.
            case 1: // not equals
                if (value != null) {
                    queryCondition.append('(');
                    queryCondition.append(columnName);
                    queryCondition.append(" != ");
                    queryCondition.append(toSqlValue(value));

                    // "!=" doesn't match rows with null values
                    queryCondition.append(" OR ");
                    queryCondition.append(columnName);
                    queryCondition.append(" IS NULL)");
                } else {
                    queryCondition.append(columnName);
                    queryCondition.append(" IS NOT NULL");
                }
                break;
            case 2: // contains
                queryCondition.append(columnName);
                queryCondition.append(" LIKE ");
                queryCondition.append(DatabaseUtils.sqlEscapeString("%"+value+"%"));
                break;
            case 3: // starts with
                queryCondition.append(columnName);
                queryCondition.append(" LIKE ");
                queryCondition.append(DatabaseUtils.sqlEscapeString(value+"%"));
                break;
            case 4: // contained in
            case 5: // not contained in
                queryCondition.append(columnName);
                if (compare == 5){
                    queryCondition.append(" NOT ");
                }
                queryCondition.append(" IN (");

                boolean first = true;
                Iterable values = (Iterable)value;
                for (Object o : values) {
                    if (!first) {
                        queryCondition.append(',');
                    } else {
                        first = false;
                    }
                    if (o instanceof String){
                        queryCondition.append(DatabaseUtils.sqlEscapeString((String)o));
                    } else if (o instanceof Number) {
                        queryCondition.append(o.toString());
                    } else if (o == null) {
                        queryCondition.append("null");
                        AppLog.error("RP-MediaLibrary", "null object passed in to the IN selection, using null!");
                    } else {
                        queryCondition.append(o.toString());
                        AppLog.error("RP-MediaLibrary", "Unsupported type: " + o.getClass().getName() + " that needs to be implemented, just using to String for now");
                    }
                }
                // An empty "IN ()" is rejected here instead of being sent to SQLite. The value
                // must be an Iterable, or the cast above throws.
                if (first) {
                    throw new InvalidParameterException("ML: the in statement needs to to contain values");
                }
                queryCondition.append(')');
                break;
            case 6: // bitmask set
                queryCondition.append(columnName).append(" & ").append(value).append(" !=0");
                break;
            // Cases 7 to 10 put the value on the left, so case 7 with value 5 gives "5 > col" and
            // matches rows whose column is below 5.
            case 7:
                queryCondition.append(toSqlValue(value)).append(" > ").append(columnName);
                break;
            case 8:
                queryCondition.append(toSqlValue(value)).append(" >= ").append(columnName);
                break;
            case 9:
                queryCondition.append(toSqlValue(value)).append(" < ").append(columnName);
                break;
            case 10:
                queryCondition.append(toSqlValue(value)).append(" <= ").append(columnName);
                break;
        }
        // The trailing space lets conditions be joined with " AND " directly.
        queryCondition.append(' ');
        return queryCondition.toString();
    }

    private String buildOrderClause(LibraryQuery query, int tableId) {
        String queryOrder = null;
        // Returns null when the query or its sort list is null, and an empty string when every
        // sort entry is null.
        List<MediaSort> sorts =  query != null ? query.getSortDescriptors(tableId) : null;
        String key;

        if (sorts != null) {
            StringBuilder order = new StringBuilder();
            for (MediaSort sort : sorts) {
                if (sort == null) {
                    continue;
                }
                PropertyKey sortKey = sort.getKey();
                key = sortKey != null ? sortKey.getName() : null;
                boolean ascending = sort.isAscending();

                // The first entry is never empty, so this adds the separator only between entries,
                // for example "title COLLATE LOCALIZED ASC  , date COLLATE LOCALIZED DESC ".
                if (order.length() > 1) {
                    order.append(" , ");
                }

                Class<?> valueType = sort.getValueType();
                // A value type sorts on that class's table, which a joined query needs to resolve
                // the column.
                if (valueType != null) {
                    order.append(schema.getTableFor(valueType).tableName);
                    order.append('.');
                    order.append(key);
                } else {
                    order.append(key);
                }

                // Add in the collation.
                if (ascending) {
                    order.append(" COLLATE LOCALIZED ASC ");
                } else {
                    order.append(" COLLATE LOCALIZED DESC ");
                }

            }

            queryOrder = order.toString();

        }

        return queryOrder;

    }

    private String buildWhereClause(LibraryQuery query, String tableName) {
        boolean hasCondition = false;

        StringBuilder whereClause = new StringBuilder();
        int tableId = query.getQueryType();

        for (MediaFilter condition: query.getConditions()) {
            if (hasCondition) {
                whereClause.append(" AND ");
            }

            String queryCondition = buildCondition(condition, tableId, tableName);
            whereClause.append(queryCondition);
            hasCondition = true;
        }

        return whereClause.toString();
    }

    public static String buildCreateTableSql(TableDefinition table) {
        
        PurchaseRecord[] columns = table.columns;
        StringBuffer tableCreateCommands;
        
        tableCreateCommands = new StringBuffer();
        // IF NOT EXISTS lets this run against a database that already has the table. For example,
        // columns (a INTEGER) and (b TEXT) give " CREATE TABLE IF NOT EXISTS t(a INTEGER,b TEXT)".
        tableCreateCommands.append(" CREATE TABLE IF NOT EXISTS " + table.tableName + "(");

        for (int i = 0; i < columns.length; i++) {
            tableCreateCommands.append(columns[i].productId);
            tableCreateCommands.append(" ");
            tableCreateCommands.append(columns[i].type);
            if (i < columns.length - 1) {
                tableCreateCommands.append(",");
            }
        }

        // Table constraints follow the column list, as SQL requires.
        if (table.constraintSql != null && table.constraintSql.length() > 0) {
            tableCreateCommands.append(", ");
            tableCreateCommands.append(table.constraintSql);
        }
        tableCreateCommands.append(")");

        return tableCreateCommands.toString();
    }

    private List<PropertyBag> queryRelated(String relatedTable, String condKey, long condId,
                                           String key, Class klass, String order, String limit) {
        // build up the related query
        String query = condKey + " = ?";
        String[] conds = { String.valueOf(condId) };
        // The relation table supplies only the ids. The entities' own order and limit are applied
        // in loadEntities.
        Cursor cursor = db.query(relatedTable, null, query, conds, null, null, null);

        // iterate over all the relation items to get a list of ids to query
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(cursor.getColumnIndex(key));
                ids.add(id);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return loadEntities(ids, klass, order, limit);
    }

    private PropertyBag getCached(long itemId, Class<?> klass) {
        PropertyBag cache = null;

        WeakValueSparseArray<PropertyBag> classCache = cacheFor(klass);
        if (classCache != null) {
            cache = classCache.get(itemId);
        }

        return cache;
    }

    // Helper for cache access.
    private WeakValueSparseArray<PropertyBag> cacheFor(Class<?> klass) {
        // Only these three classes are cached. For any other class this returns null, so reads and
        // writes skip caching.
        WeakValueSparseArray<PropertyBag> cache = null;

        if (klass == MediaItem.class) {
            cache = itemCache;
        } else if (klass == MediaItemGroup.class) {
            cache = groupCache;
        } else if (klass == MediaShareParticipant.class) {
            cache = participantCache;
        }

        return cache;
    }

    private void putCached(long itemId, Class<?> klass, PropertyBag entity) {
        if (entity != null) {
            WeakValueSparseArray<PropertyBag> classCache = cacheFor(klass);
            if (classCache != null) {
                classCache.put(itemId, entity);
            }
        }
    }

    private void migrateV1ToV2(SQLiteDatabase db) {
        Cursor cursor = null;
        AppLog.error("RP-MediaLibrary", "migrateDataFromVersion1To2");
        // The loop runs in one transaction. endTransaction in finally rolls back unless
        // setTransactionSuccessful was reached, and the cursor is closed first.
        try {
            db.beginTransaction();
            // count the group's entries plus its child groups to set the item count on the ZMEDIAGROUP table
            cursor = db.rawQuery("select " + DataModel.idColumn.getName() + ", " + MediaItemGroup.persistentIdKey.getName()  + " from ZMEDIAGROUP", null);
            while (cursor.moveToNext()) {
                long groupId = cursor.getInt(0);
                String groupName = cursor.getString(1);
                db.execSQL("UPDATE ZMEDIAGROUP SET " + MediaItemGroup.itemCountKey.getName() + " = " +
                        "(Select( " +
                        "(Select count(*) from ZMEDIAGROUPENTRY WHERE ZGROUP=" + groupId + ")" +
                        " + " +
                        "(Select count(*) from ZMEDIAGROUP WHERE " + MediaItemGroup.parentGroupIdKey + "=?)" +
                        ")) WHERE " + DataModel.idColumn.getName() + "=" + groupId, new Object[] { groupName });
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDiskIOException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e );
            throw e;
        } catch (SQLiteFullException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        AppLog.error("RP-MediaLibrary", "migrateDataFromVersion1To2 Completed");
    }

    // Stores each item's title without diacritics in the normalized title column.
    private void migrateV2ToV3(SQLiteDatabase db) {
        Cursor cursor = null;
        AppLog.error("RP-MediaLibrary", "migrateDataFromVersion2To3");
        try {
            db.beginTransaction();
            // query title of MediaItem table
            cursor = db.rawQuery("select " + DataModel.idColumn.getName() + ", " + MediaItem.titleKey.getName()  + " from ZMEDIAITEM", null);
            while (cursor.moveToNext()) {
                long itemId = cursor.getInt(0);
                String title = cursor.getString(1);
                title = AppUtils.removeDiacritics(title);
                // The title is escaped as a string literal before being embedded in the UPDATE.
                db.execSQL("UPDATE ZMEDIAITEM SET " + MediaItem.normalizedTitleKey.getName() + " = " + DatabaseUtils.sqlEscapeString(title) +
                    " WHERE " + DataModel.idColumn.getName() + "=" + itemId);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDiskIOException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e );
            throw e;
        } catch (SQLiteFullException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
        AppLog.error("RP-MediaLibrary", "migrateDataFromVersion2To3 Completed");
    }

    // @param groupId the group to fetch items for
    // @param query the query containing order and limit statements
    // @return list of MediaItem objects in the group specified by groupId
    public List<PropertyBag> getItemsInGroup(long groupId, LibraryQuery query) {
        String order = buildOrderClause(query, 0);
        String limit = buildLimitClause(query, 32);
        return queryRelated("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", MediaItem.class, order, limit);
    }

    public void removeItemFromGroup(long groupId, long itemId) {
        deleteRows("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId);
    }

    public void addItemToGroup(long groupId, long itemId, int index) {
        insertRelation("ZMEDIAGROUPENTRY", "ZGROUP", groupId, "ZITEM", itemId, "ZINDEX", index);
    }

    /**
     * A value of 0 means "any" for that column. For example, group 0 with item 7 removes item 7
     * from every group. Both 0 throws, so the whole relation table is never cleared here.
     */
    private void deleteRows(String relatedTable, String columnKey1, long columnKey1Value, String columnKey2, long columnKey2Value) {
        String deleteClause;
        String[] deleteArgs;

        if (columnKey1Value == 0 && columnKey2Value != 0) {
            deleteClause = columnKey2 + " = ?";
            deleteArgs = new String[] { String.valueOf(columnKey2Value) };
        } else if (columnKey1Value != 0 && columnKey2Value != 0) {
            deleteClause = columnKey2 + " = ? AND " + columnKey1+  " = ?";
            deleteArgs = new String[] { String.valueOf(columnKey2Value), String.valueOf(columnKey1Value) };
        } else if (columnKey1Value != 0 && columnKey2Value == 0) {
            deleteClause = columnKey1 + " = ?";
            deleteArgs = new String[] { String.valueOf(columnKey1Value) };
        } else {
            throw new IllegalArgumentException();
        }

        try {
            db.beginTransaction();
            db.delete(relatedTable, deleteClause, deleteArgs);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AppLog.error("RP-MediaLibrary", "delete failed sql"+e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    private void insertRelation(String relatedTable, String columnKey1, long columnKey1Value, String columnKey2, long columnKey2Value, String columnKey3, int columnKey3Value) {
        ContentValues values;
        try {
            values = new ContentValues(3);
            values.put(columnKey1, columnKey1Value);
            values.put(columnKey2, columnKey2Value);
            // With a null third column only the two ids are written.
            if (columnKey3 != null) {
                values.put(columnKey3, columnKey3Value);
            }
            db.beginTransaction();
            // CONFLICT_REPLACE deletes a row that conflicts on a unique constraint and inserts
            // this one, so adding an existing pair updates it instead of failing.
            db.insertWithOnConflict(relatedTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * A null list is a no-op. All statements share one transaction, so a failure in any of them
     * rolls back the rest and is rethrown after logging.
     */
    private void executeSql(List<String> sqlCommands, SQLiteDatabase db) {

        if (sqlCommands == null) {
            return;
        }

        AppLog.debug("RP-MediaLibrary", "executeSQLCommands");

        try {
            db.beginTransaction();
            for (String sql : sqlCommands) {
            db.execSQL(sql);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteDiskIOException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed IO"+e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed Full"+e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            AppLog.warning("RP-MediaLibrary", "createTables failed sql"+e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    // Returns the limit for the given relation query type, or null when none applies.
    private String buildLimitClause(LibraryQuery query, int tableNum){
        // Only the relation ids 2, 4, 8, 16, 32, 64 and 128 are accepted. Any other id logs an
        // error and yields no limit.
        String queryLimit = null;
        boolean validTableNum = false;

        if ( query != null) {
            switch (tableNum) {
            case 2:
            case 4:
            case 8:
            case 16:
            case 32:
            case 64:
            case 128:
                validTableNum = true;
                break;
            }

            if (validTableNum) {
                int queryLimitInput = query.getQueryLimit(tableNum);
                // A limit of 0 or less, or Integer.MAX_VALUE, means no limit. For example, 50
                // gives "50".
                queryLimit = (queryLimitInput > 0 && queryLimitInput != Integer.MAX_VALUE ) ? Integer.toString(queryLimitInput) : null;
            } else {
                AppLog.error("RP-MediaLibrary", "getLimitClause invalid argument passed");
            }
        }

        return queryLimit;
    }

    private void removeCached(long itemId, Class<?> klass) {
        WeakValueSparseArray<PropertyBag> classCache = cacheFor(klass);
        if (classCache != null) {
            classCache.remove(itemId);
        }
    }

    /**
     * A class without its own cache, including null, clears all three caches.
     */
    private void clearCache(Class<?> klass) {
        if (klass == MediaItem.class) {
            itemCache.clear();
        } else if (klass == MediaItemGroup.class) {
            groupCache.clear();
        } else if (klass == MediaShareParticipant.class) {
            participantCache.clear();
        } else {
            itemCache.clear();
            groupCache.clear();
            participantCache.clear();
        }
    }

    // Finds the public (Map, boolean) constructor of the class, cached by class name.
    private Constructor<?> findConstructor(Class<?> klass) {
        String className = klass.getName();
        Constructor<?> constructor = constructorCache.get(className);
        if (constructor == null) {
            // Cache miss, have to search for a matching constructor.
            Constructor<?>[] constructors = klass.getConstructors();
            for (int i = 0; i < constructors.length; i++) {
                if (constructors[i].getParameterTypes().length == constructorParamTypes.length) {
                    Class<?>[] types = constructors[i].getParameterTypes();
                    boolean found = true;
                    for (int j = 0; j < (constructorParamTypes != null ? constructorParamTypes.length : 0); j++) {
                        if (!types[j].getName().equals(constructorParamTypes[j])) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        constructor = constructors[i];
                        constructorCache.put(className, constructor);
                        break;
                    }
                }
            }
        }
        return constructor;
    }

    // Loads the entities with the given ids, reusing cached instances where possible.
    public List<PropertyBag> loadEntities(List<Long> ids, Class<?> klass, String order, String limit) {
        List<PropertyBag> results = new ArrayList<>();

        // query the items and create new item or use item from cache
        EntityTable table = schema.getTableFor(klass);
        int size = ids.size();

        if (size > 0) {
            // build where clause dynamically
            Cursor cursor;

            // One id needs neither ordering nor limit. Any limit produced here is at least 1.
            if (size == 1) {
                String query = DataModel.idColumn + " = ?";
                String[] conds = { String.valueOf(ids.get(0)) };
                cursor = db.query(table.tableName, null, query, conds, null, null, null);

            } else {
                StringBuilder conditions = new StringBuilder();
                String[]  conds = new String[size];
                int pos = 0;

                conditions.append(DataModel.idColumn);
                conditions.append(" IN (");
                for (Long id : ids) {
                    if (pos == 0) {
                        conditions.append("?");
                    } else {
                        conditions.append(",?");
                    }
                    conds[pos] = String.valueOf(id); pos++;
                }
                conditions.append( " )");

                // add our sort order on here so that we load the cursor in the correct order
                String query = conditions.toString();
                cursor = db.query(table.tableName, null, query, conds, null, null, order, limit);
            }

            // iterate cursor and add to results object
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    PropertyBag entity = readEntity(cursor, klass);
                    results.add(entity);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    // Given a cursor pointing to a row in the medialibrary,
    // construct a model object to represent it.
    // If the row is not of the expected type, the
    // results may be unpredictable.
    public PropertyBag readEntity(Cursor cursor, Class<?> klass) {
        PropertyBag entity = null;

        // the entity may already be loaded in memory
        long itemId = RowMapper.readId(cursor);
        // A cached instance is returned without reading the row, so one id maps to one live object
        // per class.
        entity = getCached(itemId, klass);
        if (entity == null) {
            EntityTable table = schema.getTableFor(klass);
            Constructor<?> constructor = findConstructor(klass);

            // construct a new entity
            Map<PropertyKey, Object> rowMap = RowMapper.createRowMap(cursor, table);
            RowMapper.readRow(cursor, rowMap, table);

            // If no matching constructor exists or construction throws, the warning is logged and
            // null is returned. loadEntities then adds that null to its list.
            try {
                entity = (PropertyBag) (constructor.newInstance(rowMap, false));
                // The revision holds the row id. update() and delete() use it as the primary key
                // value.
                entity.setRevision(itemId);
                // cache entity so that the next lookup gets it from memory
                putCached(itemId, klass, entity);
            } catch (Exception e) {
                AppLog.warning("RP-MediaLibrary", "createMediaEntityFromCursor failed.", e);
            }
        }

        return entity;
    }

    // Removes the cached instance for this entity's id if it is not this entity; returns 1 if removed.
    public int evictStaleEntry(PropertyBag entity) {
        long itemId = ((entity != null) ? entity.getRevision() : 0);
        int result = 0;

        if (itemId != 0) {
            Class<?> klass = entity.getClass();
            WeakValueSparseArray<PropertyBag> classCache = cacheFor(klass);

            if (classCache != null) {
                PropertyBag cache = classCache.get(itemId);
                if (cache != entity) {
                    // if cache has gone stale, remove it from cache
                    result = 1;
                    classCache.remove(itemId);
                }
            }
        }

        return result;
    }

    /**
     * Deletes the rows matching the query's conditions and clears all caches.
     * @param query the query whose conditions form the WHERE clause
     */
    public void deleteWhere(LibraryQuery query) {
        EntityTable table = schema.getTableAt(query.getQueryType());
        // Built with a null table name, so no joins or qualified columns; cascading conditions are
        // not supported here.
        String queryConditions = buildWhereClause(query, null);

        // report delete statement we are going to execute.
        AppLog.verbose("RP-MediaLibrary", "delete query -- table " + table.tableName + " SQL where: " + queryConditions);

        // With no conditions the clause is empty and every row of the table is deleted. All three
        // caches are cleared because the deleted ids are not known.
        db.delete(table.tableName, queryConditions, null);
        clearCache(null);
    }

    /**
     * Updates the rows matching the query's conditions with the object's properties.
     * Clears the cache of the object's class to enforce a reread.
     * @param query the query whose conditions form the WHERE clause.
     * @param object is the object whose properties are written.
     */
    public void updateWhere(LibraryQuery query, PropertyBag object) {
        EntityTable table = schema.getTableAt(query.getQueryType());
        ContentValues values = RowMapper.toContentValues(object.getProperties(), 0, table, false);
        String queryConditions = buildWhereClause(query, null);

        // report update statement we are going to execute.
        AppLog.verbose("RP-MediaLibrary", "update query -- table " + table.tableName + " SQL where: " + queryConditions);

        db.update(table.tableName, values, queryConditions, null);
        // Only this class's cache is cleared, so its instances are read again from the updated
        // rows.
        clearCache(object.getClass());
    }

    /**
     * Our generic entry point to perform all the queries.
     * @param query is whatever query.
     * @return a cursor over the rows selected by the query.
     */
    public Cursor query(LibraryQuery query) {
        Cursor cursor;
        advanceCacheCycle();
        EntityTable table = schema.getTableAt(query.getQueryType());

        // The caller owns the returned cursor and must close it.
        String sql = selectSql(query);
        AppLog.verbose("RP-MediaLibrary", "query -- table " + table.tableName + " SQL: " + sql);
        cursor = db.rawQuery(sql, null);

        return cursor;
    }

    // Compacts the object caches every eleventh call.
    private void advanceCacheCycle() {
        // The counter runs 0 to 10, so calls 1 to 10 only count and the 11th compacts all caches
        // and resets it.
        if (cacheCycleCount < 10) {
            cacheCycleCount ++;
        } else {
            cacheCycleCount  = 0;
            if (itemCache != null) {
                itemCache.compactIfNeeded();
            }
            if (groupCache != null) {
                groupCache.compactIfNeeded();
            }
            if (participantCache != null) {
                participantCache.compactIfNeeded();
            }
        }
    }

    /**
     * @param object whose row is updated.
     * @return the number of rows updated.
     */
    public long update(PropertyBag object) {
        String primaryKey = DataModel.idColumn + " = ?";
        EntityTable table = schema.getTableOf(object);
        long revision = object.getRevision();
        ContentValues values = RowMapper.toContentValues(object.getProperties(), revision, table);
        String[]    primaryValue = { String.valueOf(revision)};
        long   result = 0;

        try {
            db.beginTransaction();
            result = db.update(table.tableName, values, primaryKey, primaryValue);

            // If another instance is cached for this row it is dropped, so the next read builds a
            // fresh one from the updated row.
            evictStaleEntry(object);

            // Set transaction successful will allow endTransaction to commit.
            // If an SQLiteException occurs in the try block,
            // the transaction is rolled back.
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.warning("RP-MediaLibrary", "update failed sql" + ex.getMessage(), ex);
            throw ex;
        } finally {
            //calling db.endTransaction() will rollback if setTransactionSuccessful was not called.
            db.endTransaction();
        }

        return result;
    }

    /**
     * @param object that needs to be inserted.
     * @param failOnConflict whether the insert fails on a conflicting row instead of replacing it.
     * @return the row id of the inserted row, or -1 on failure.
     */
    public long insert(PropertyBag object, boolean failOnConflict) {
        EntityTable table = schema.getTableOf(object);
        ContentValues values = RowMapper.toContentValues(object.getProperties(), object.getRevision(), table);
        int conflictAlgorithm;
        long   result;

        // CONFLICT_FAIL makes a conflicting insert fail and return -1. CONFLICT_REPLACE replaces
        // the conflicting row.
        conflictAlgorithm = failOnConflict ? SQLiteDatabase.CONFLICT_FAIL : SQLiteDatabase.CONFLICT_REPLACE;

        AppLog.debug("RP-MediaLibrary", "insert -- table " + table.tableName + " values " + values.toString());

        try {
            db.beginTransaction();
            result = db.insertWithOnConflict(table.tableName, null, values, conflictAlgorithm);
            // Set transaction successful will allow endTransaction to commit.
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.warning("RP-MediaLibrary", "insert failed sql" + ex.getMessage(), ex);
            throw ex;
        } finally{
            //calling db.endTransaction() will rollback if setTransactionSuccessful was not called.
            db.endTransaction();
        }

        return result;
    }

    /**
     * Delete the specified object from the database and remove
     * it from the object cache.
     * @param object that is something we are looking to delete out of the database
     * @return the number of rows deleted.
     */
    public long delete(PropertyBag object) {
        String primaryKey = DataModel.idColumn + " = ?";
        EntityTable table = schema.getTableOf(object);
        long revision = object.getRevision();
        String[] primaryValue = { String.valueOf(revision) };
        long result;

        try {
            db.beginTransaction();
            result = db.delete(table.tableName, primaryKey, primaryValue);
            // The cache entry is removed before the commit, so a rolled-back delete just forces a
            // reread.
            removeCached(revision, object.getClass());
            // Set transaction successful will allow endTransaction to commit.
            db.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            AppLog.warning("RP-MediaLibrary", "delete failed sql"+ ex.getMessage(), ex);
            throw ex;
        } finally{
            //calling db.endTransaction() will rollback if
            //setTransactionSuccessful was not called.
            db.endTransaction();
        }
        return result;
    }

    public List<PropertyBag>  getParticipantsSharedFromEvent(long id, LibraryQuery query){
        String order = buildOrderClause( query, 2 );
        String limit = buildLimitClause( query, 4 );
        return queryRelated("ZSHAREFROMEVENTS", DataModel.shareFromEventsColumn, id, DataModel.shareFromParticipantColumn, MediaShareParticipant.class, order, limit);
    }

    /**
     * @param eventId associated with this relationship
     * @param shareFromParticipantId associated with this relationship
     * Adds a row in the ZSHAREFROMEVENTS table for the shared from (sharer) and shared from events relationship, replacing an existing one.
     */
    public void addShareFromEvent( long eventId, long shareFromParticipantId) {
        insertRelation("ZSHAREFROMEVENTS", MediaShareParticipant.itemsSharedFrom.getName(), eventId, MediaShareParticipant.sharedFrom.getName(), shareFromParticipantId, null, 0);
    }

    /**
     *
     * @param query that we are filtering on
     * @return list MediaShare participants.
     */
    public List<PropertyBag>  getParticipantsSharedToEvent(long eventId, LibraryQuery query) {
        String order = buildOrderClause( query, 2 );
        String limit = buildLimitClause( query, 8 );
        return queryRelated("ZSHARETOEVENTS", DataModel.shareToEventsColumn, eventId, DataModel.shareToParticipantColumn, MediaShareParticipant.class, order, limit);
    }

    /**
     * @param itemId associated with this relationship
     * @param shareToParticipantId associated with this relationship
     * Adds a row in the ZSHARETOEVENTS table for the shared to (sharee) and shared to events relationship, replacing an existing one.
     */
    public void addShareToEvent( long itemId, long shareToParticipantId ) {
        insertRelation("ZSHARETOEVENTS", MediaShareParticipant.itemSharedTo.getName(), itemId, MediaShareParticipant.sharedTo.getName(), shareToParticipantId, null, 0);
    }

    /**
     *
     * @param query that we are applying against this search.
     * @return the MediaItems shared from the given participant.
     */
    public List<PropertyBag>  getSharesFromEvents(long participantId, LibraryQuery query){
        String order = buildOrderClause( query,  0);
        String limit = buildLimitClause( query, 2 );
        return queryRelated("ZSHAREFROMEVENTS", DataModel.shareFromParticipantColumn, participantId, DataModel.shareFromEventsColumn, MediaItem.class, order, limit);
    }

    public void removeShareFromEvent( long eventId, long shareFromParticipantId ){
        deleteRows("ZSHAREFROMEVENTS", DataModel.shareFromEventsColumn, eventId, DataModel.shareFromParticipantColumn, shareFromParticipantId);
    }

    /**
     * @param query that we will apply to any items found with this participant.
     * @return the MediaItems shared to this participant.
     */
    public List<PropertyBag>  getItemsSharedToEvent(long participantId, LibraryQuery query) {
        String order = buildOrderClause( query, 0 );
        String limit = buildLimitClause( query, 0 );
        return queryRelated("ZSHARETOEVENTS", DataModel.shareToParticipantColumn, participantId, DataModel.shareToEventsColumn, MediaItem.class, order, limit);
    }


    public void removeShareToEvent( long itemId, long shareToParticipantId ){
        deleteRows("ZSHARETOEVENTS", DataModel.shareToEventsColumn, itemId, DataModel.shareToParticipantColumn, shareToParticipantId);
    }


    public List<PropertyBag> getGroupsContainingItem(long itemId, LibraryQuery query) {
        String order = buildOrderClause( query, 1);
        String limit = buildLimitClause( query, 16);
        return queryRelated("ZMEDIAGROUPENTRY", "ZITEM", itemId, "ZGROUP", MediaItemGroup.class, order, limit);
    }

    public Date getLastModified() {
        String path = db.getPath();
        File file = new File(path);
        long lastModified = file.lastModified();
        // A modification time of 0 means the file is missing or unreadable, so null is returned.
        return 0L != lastModified ? new Date(lastModified) : null;
    }

    // Opens the writable database, retrying while it is locked.
    public SQLiteDatabase getDatabase() {
        int SLEEP_RETRIES = 3;

        // Allows four attempts with 250 ms sleeps between them (about 750 ms of waiting). The
        // fourth lock failure is rethrown. Once db is open, later calls return it without
        // reopening.
        for (int i = 0; i <= SLEEP_RETRIES && (db == null || !db.isOpen()); i++) {
            try {
                db = getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                if (i == SLEEP_RETRIES) {
                    // give up, we reached 3 retries
                    throw e;
                } else {
                    AppLog.warning("RP-MediaLibrary", "waiting for db to unlock");
                    // sleep and try again
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        // Version logging only happens at log level 3 or higher.
        if (AppLog.getLevel("RP-MediaLibrary") >= 3) {
            AppLog.debug("RP-MediaLibrary", "The db version is + " + String.valueOf(db.getVersion()));
        }
        return db;
    }

    @Override
    public synchronized void close() {
        AppLog.debug("RP-MediaLibrary", "close");
        int SLEEP_RETRIES = 3;

        // While transactions are pending, waits up to three times 250 ms, then closes anyway on
        // the fourth pass. After a normal close the loop sleeps once and returns on the next pass
        // because the database is no longer open.
        for (int i = 0; i <= SLEEP_RETRIES && db != null; i++) {
            try {
                if (i == SLEEP_RETRIES) {
                    // give up, we reached 3 retries
                    AppLog.warning("RP-MediaLibrary", "Closing even though we might have pending transactions!");
                    super.close();
                    return;
                } else {
                    // close() waits on this counter, so begin and end calls must stay paired.
                    if (transactionDepth > 0) {
                        AppLog.error("RP-MediaLibrary", "Still pending transactions...while closing so going to wait and retry!");
                    } else {
                        // See if the db is still open.
                        if (!db.isOpen()) {
                            return;
                        }
                        AppLog.warning("RP-MediaLibrary", "Closing since we do not have any transactions pending.");
                        super.close();
                    }
                    // sleep and try again
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                    }
                }
            } catch (Exception ex) {
                AppLog.warning("RP-MediaLibrary", "exception in close");
            }
        }
    }

    public void beginNestedTransaction() {
        this.db.beginTransaction();
        transactionDepth++;
        AppLog.debug("RP-MediaLibrary", "beginTransaction count = " + transactionDepth);
    }

    public void endNestedTransaction() {
        try{
            this.db.endTransaction();
        } finally {
            // The depth is decremented even when endTransaction throws, keeping close() from waiting
            // on a transaction that has ended.
            transactionDepth--;
            AppLog.debug("RP-MediaLibrary", "endTransaction count = " + transactionDepth);
        }
    }

    public void markTransactionSuccessful() {
        this.db.setTransactionSuccessful();
    }

    /**
     * @param query that we are executing and whatever search binding comes with it.
     * @param countOnly whether we are interested to know the total returned or the actual rows that are returned.
     * @return actual sql that we will be running.
     */
    public String buildSelectSql(LibraryQuery query, boolean countOnly) {
        StringBuilder selection;

        selection = new StringBuilder();

        int tableId = query.getQueryType();
        TableDefinition table = schema.getTableAt(tableId);
        String tableName = table.tableName;
        List<PropertyBag> propertyBags = query.getProperties();
        boolean isSearch = (propertyBags != null && propertyBags.size() > 0);

        // if this is a search, do a union query
        if (isSearch) {
            if (countOnly) {
                selection.append("SELECT count(*) FROM (");
            }
            selection.append("SELECT * FROM ");
            selection.append(tableName);
            List<Object> ids = new ArrayList<>();
            for (PropertyBag item : propertyBags) {
                long id = item.getRevision();
                if (id != 0) {
                    ids.add(id);
                }
            }
            MediaFilter filter =new MediaFilter(ids, DataModel.idColumn, 4);
            selection.append(" WHERE ");
            // Rows found by id are merged with the filtered rows through UNION, which also drops
            // duplicates. Ids of 0 are skipped, so if every bag has id 0 the IN list is empty and
            // buildCondition throws InvalidParameterException.
            selection.append(buildCondition(filter, tableId, null));
            selection.append(" UNION ");
        }

        // determine if we need to do a join across master asset, event and shared table
        boolean crossJoin = false;
        CascadeRule cascadeRule = null;
        // Only the first condition that has a cascade rule sets the join. Later cascading
        // conditions still get their columns qualified, but no further tables are joined for them.
        for (MediaFilter condition : query.getConditions()) {
            String columnName = condition.getProperty().getName();
            cascadeRule = schema.getCascadeRule(tableId, columnName);
            if (cascadeRule != null) {
                crossJoin = true;
                break;
            }
        }

        selection.append("SELECT ");
        // When joined, only the base table's columns are selected (for example "T.*"), so the
        // cursor holds the same columns as an unjoined query.
        if (crossJoin && (countOnly == false || isSearch)) {
            selection.append(tableName);
            selection.append('.');
        }
        if (countOnly == false || isSearch) {
            selection.append("* FROM ");
        } else {
            selection.append("count(*) FROM ");
        }
        selection.append(tableName);

        // build up statements to query multiple tables for cascading predicates
        if (crossJoin) {
            selection.append(" JOIN ");
            selection.append(cascadeRule.child.tableName);
            selection.append(" ON ");
            selection.append(tableName);
            selection.append('.');
            selection.append(DataModel.idColumn);
            selection.append(" = ");
            selection.append(cascadeRule.child.tableName);
            selection.append('.');
            selection.append(cascadeRule.child.getColumnFor(table));
            selection.append(" JOIN ");
            selection.append(cascadeRule.parent.tableName);
            selection.append(" ON ");
            selection.append(cascadeRule.child.tableName);
            selection.append('.');
            selection.append(cascadeRule.child.getColumnFor(cascadeRule.parent));
            selection.append(" = ");
            selection.append(cascadeRule.parent.tableName);
            selection.append('.');
            selection.append(DataModel.idColumn);
        }

        // apply the where clause if there is one
        String whereClause = buildWhereClause(query, (crossJoin ? tableName : null));
        if (whereClause != null && whereClause.length() > 0) {
            selection.append(" WHERE ");
            selection.append(whereClause);
        }

        // apply sort order if we are not doing a count operation
        String orderClause = buildOrderBy(query);
        // A count returns a single row, so ordering is skipped.
        if (orderClause != null && orderClause.length() > 0 && !countOnly) {
            selection.append(" ORDER BY ");
            selection.append(orderClause);
        }

        // apply any limit conditions
        String limitClause = buildLimit(query);
        if (limitClause != null && limitClause.length() > 0) {
            selection.append(" LIMIT ");
            selection.append(limitClause);
        }
        if (isSearch && countOnly) {
            selection.append(')');
        }

        return selection.toString();
    }

    // Build the select sql query from provided query, without
    // any count options.
    // @param query the query contains any fetch limits, search conditions, and order statement
    // @return a SQL SELECT query string
    public String selectSql(final LibraryQuery query) {
        return buildSelectSql(query, false);
    }

    private String buildOrderBy(LibraryQuery query) {
        // A null query sorts as table 0, and buildOrderClause then returns null.
        int tableId = query != null ? query.getQueryType() : 0;
        return buildOrderClause(query, tableId);
    }

    private String buildLimit(LibraryQuery query) {
        String queryLimit;

        int tableId = 1;
        int queryLimitInput = query.getQueryLimit(tableId);

        // Uses the same rule as buildLimitClause: 0 or less, or Integer.MAX_VALUE, gives no LIMIT.
        queryLimit = (queryLimitInput > 0 && queryLimitInput != Integer.MAX_VALUE ) ? Integer.toString(queryLimitInput) : null;

        return queryLimit;

    }

    public int countRows(LibraryQuery query) {
        Cursor cursor = null;
        // -1 is returned only when rawQuery gives no cursor.
        int result = -1;
        EntityTable table = schema.getTableAt(query.getQueryType());

        String sql = buildSelectSql(query, true);
        AppLog.verbose("RP-MediaLibrary", "query -- table " + table.tableName + " SQL: " + sql);
        cursor = db.rawQuery(sql, null);

        try {
            if (cursor != null) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }
}
