/*
 * Keeps every library record as one ZRECORD row whose properties are serialized as JSON text, and
 * keeps relations between records as ZLINK rows. Writes go through insertOrUpdate, updateEntity,
 * the link methods and the delete methods. Reads either load a row by id or scan every row of one
 * query type, then filter, sort and cut the rows in memory through select, matches and
 * compareValues. Records are rebuilt by reflection from the stored class name and the decoded
 * properties. open must run before any other database call, since db() throws while the connection
 * is unset, and close unsets it again.
 */
package com.altarel.IMP.medialibrary.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.altarel.IMP.medialibrary.ItemResult;
import com.altarel.IMP.medialibrary.MediaCollection;
import com.altarel.IMP.medialibrary.MediaContainer;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryOptions;
import com.altarel.IMP.medialibrary.MediaRecord;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.Person;
import com.altarel.IMP.medialibrary.PropertyKey;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareRecord;
import com.altarel.IMP.medialibrary.SharedItemRecord;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.util.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite store of the newer library. Every record is one row of ZRECORD: its query type (0 item,
 * 1 group, 2 participant, 3 notification, 4 share from, 5 share to, 6 person, 7 collection), its
 * class, and its properties (kept with their types). Relations are rows of ZLINK (kind, from,
 * to, position). Queries filter and sort the records of a type by the query's predicates and sort
 * orders; conditions on "_id" match the row id.
 */
public class DatabaseAccess extends SQLiteOpenHelper
{
    /**
     * File name handed to SQLiteOpenHelper, together with schema version 1.
     */
    static final String DATABASE_NAME = "medialibrary2.db";

    /** Link kinds. */
    static final int LINK_GROUP_ITEM = 1;
    /**
     * clearItemRelations and removeFromGroup write kinds 1 and 2 as literals in their SQL, so any
     * change to these values must be matched there.
     */
    static final int LINK_GROUP_GROUP = 2;
    /**
     * removeLinks writes ZKIND=3 as a literal, so this value must stay 3.
     */
    static final int LINK_CONTAINER = 3;
    /**
     * Notification links run from the notification row (ZFROM) to its participant rows (ZTO).
     */
    static final int LINK_NOTIFICATION_PARTICIPANT = 6;

    /**
     * Set by open and cleared by close. Every database call goes through db(), which fails while
     * this is null.
     */
    private SQLiteDatabase db;
    /**
     * One schema per helper, filled lazily with one field map per record type.
     */
    private final Schema schema = new Schema();

    public DatabaseAccess(Context context)
    {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        // ZPROPS holds the JSON text written by encode. ZMODIFIED holds the wall-clock time of the
        // last write in milliseconds, which getLastModified reads back.
        database.execSQL("CREATE TABLE ZRECORD (_id INTEGER PRIMARY KEY AUTOINCREMENT, ZTYPE INTEGER, ZCLASS TEXT, ZPROPS TEXT, ZMODIFIED INTEGER)");
        database.execSQL("CREATE INDEX ZRECORD_TYPE ON ZRECORD (ZTYPE)");
        // ZLINK has no key. link() deletes an existing (kind, from, to) row before inserting,
        // which keeps one row per triple.
        database.execSQL("CREATE TABLE ZLINK (ZKIND INTEGER, ZFROM INTEGER, ZTO INTEGER, ZINDEX INTEGER)");
        // These two indexes serve the two directions of linked(): forward reads filter by kind and
        // ZFROM, backward reads by kind and ZTO.
        database.execSQL("CREATE INDEX ZLINK_FROM ON ZLINK (ZKIND, ZFROM)");
        database.execSQL("CREATE INDEX ZLINK_TO ON ZLINK (ZKIND, ZTO)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
    }

    public synchronized void open()
    {
        // Repeated calls reuse the connection already opened.
        if (db == null)
        {
            db = getWritableDatabase();
        }
    }

    @Override
    public synchronized void close()
    {
        // Cleared before the helper closes, so later calls fail in db() with IllegalStateException
        // instead of reaching a closed database.
        db = null;
        super.close();
    }

    private SQLiteDatabase db()
    {
        // Reads the field once, so the null check and the returned value refer to the same
        // connection.
        SQLiteDatabase database = db;
        if (database == null)
        {
            throw new IllegalStateException("Media library database is not open");
        }
        return database;
    }

    public Schema getSchema()
    {
        return schema;
    }

    /**
     * The field maps of the record types.
     */
    public static class Schema
    {
        private final HashMap<Integer, SqlFieldMap> maps = new HashMap<Integer, SqlFieldMap>();

        /**
         * Synchronized so that two threads asking for the same type receive the same map instance.
         */
        public synchronized SqlFieldMap getFieldMap(int type)
        {
            SqlFieldMap map = maps.get(type);
            if (map == null)
            {
                map = new SqlFieldMap(type);
                maps.put(type, map);
            }
            return map;
        }
    }

    // ---------------------------------------------------------------------------------------
    // transactions

    public void beginTransaction()
    {
        db().beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        db().setTransactionSuccessful();
    }

    public void endTransaction()
    {
        // Does nothing after close or when no transaction is open, so it can run in a finally
        // block even when beginTransaction failed.
        SQLiteDatabase database = db;
        if (database != null && database.inTransaction())
        {
            database.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------
    // record rows

    /**
     * The query type a record is stored under.
     */
    public static int typeOf(MediaRecord record)
    {
        // The tests run in this order and the first match wins, so a record that is an instance of
        // several of these classes gets the type of the first one listed.
        if (record instanceof MediaCollection)
        {
            return 7;
        }
        if (record instanceof MediaItem)
        {
            return 0;
        }
        if (record instanceof MediaContainer)
        {
            return 1;
        }
        if (record instanceof ShareParticipant)
        {
            return 2;
        }
        if (record instanceof Notification)
        {
            return 3;
        }
        if (record instanceof SharedItemRecord)
        {
            return 4;
        }
        if (record instanceof ShareRecord)
        {
            return 5;
        }
        if (record instanceof Person)
        {
            return 6;
        }
        // Records of any other class cannot be stored, and insertOrUpdate throws here before
        // writing anything.
        throw new IllegalArgumentException("no table for " + record.getClass().getName());
    }

    /**
     * Writes the record: a new row when insertNew is set or it has no row yet, else its row. The
     * record gets the row id, which is returned.
     */
    public long insertOrUpdate(MediaRecord record, boolean insertNew)
    {
        ContentValues values = new ContentValues();
        values.put("ZTYPE", typeOf(record));
        values.put("ZCLASS", record.getClass().getName());
        values.put("ZPROPS", encode(record.getProperties()));
        // Every write stamps the current time, which is what getLastModified reports as the newest
        // change.
        values.put("ZMODIFIED", System.currentTimeMillis());
        long id = record.getId();
        // An update is tried only for a positive id when insertNew is false. If no row has that
        // id, the update changes 0 rows and the record falls through to an insert. Example: a
        // record with id 42 whose row was deleted gets a fresh row id, and setId replaces 42.
        if (!insertNew && id > 0 && db().update("ZRECORD", values, "_id=?", new String[] { String.valueOf(id) }) > 0)
        {
            return id;
        }
        // SQLiteDatabase.insert returns -1 on failure, and that value is then set on the record
        // and returned.
        id = db().insert("ZRECORD", null, values);
        record.setId(id);
        return id;
    }

    public int updateEntity(MediaRecord record)
    {
        // Records without a row are skipped and report 0 rows changed. Unlike insertOrUpdate, this
        // leaves the stored ZTYPE as it was.
        if (record.getId() <= 0)
        {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("ZPROPS", encode(record.getProperties()));
        values.put("ZCLASS", record.getClass().getName());
        values.put("ZMODIFIED", System.currentTimeMillis());
        return db().update("ZRECORD", values, "_id=?", new String[] { String.valueOf(record.getId()) });
    }

    public long insertParticipant(ShareParticipant participant, boolean insertNew)
    {
        return insertOrUpdate(participant, insertNew);
    }

    /**
     * Deletes the record's row and every link to or from it.
     */
    public int delete(MediaRecord record)
    {
        return deleteRow(record.getId());
    }

    public int deleteEntity(MediaRecord record)
    {
        return delete(record);
    }

    public void deleteGroup(long id)
    {
        deleteRow(id);
    }

    private int deleteRow(long id)
    {
        // An id of 0 or below means no row, so nothing is deleted and 0 is returned.
        if (id <= 0)
        {
            return 0;
        }
        String[] args = { String.valueOf(id) };
        // Links of every kind, in both directions, are removed along with the row, so no ZLINK row
        // keeps pointing at the deleted id.
        db().delete("ZLINK", "ZFROM=? OR ZTO=?", new String[] { args[0], args[0] });
        return db().delete("ZRECORD", "_id=?", args);
    }

    /**
     * The stored properties of the record (found by row id, else by persistent and device id), or
     * null.
     */
    public ItemResult findEntity(MediaRecord key)
    {
        // The row id wins when it finds a row. Otherwise the lookup falls back to matching the
        // persistent id and device id among the rows of the record's type.
        if (key.getId() > 0)
        {
            Row row = loadRow(key.getId());
            if (row != null)
            {
                return row.properties;
            }
        }
        if (key instanceof MediaEntity && ((MediaEntity) key).getPersistentId() != null)
        {
            MediaEntity entity = (MediaEntity) key;
            // Reads and decodes every row of the type, so the cost grows with the table. The first
            // row in row-id order that matches is returned.
            for (Row row : rowsOfType(typeOf(key)))
            {
                if (entity.getPersistentId().equals(row.value(MediaEntity.PERSISTENT_ID.getName()))
                        && equal(entity.getDeviceId(), row.value(MediaEntity.DEVICE_ID.getName())))
                {
                    return row.properties;
                }
            }
        }
        return null;
    }

    public Date getLastModified()
    {
        Cursor cursor = db().rawQuery("SELECT MAX(ZMODIFIED) FROM ZRECORD", null);
        try
        {
            // MAX over an empty table yields one row holding NULL, which the isNull check turns
            // into a null result.
            return cursor.moveToFirst() && !cursor.isNull(0) ? new Date(cursor.getLong(0)) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Bytes of the stored items' files.
     */
    public long getLibrarySize()
    {
        long size = 0;
        for (Row row : rowsOfType(0))
        {
            // Values that are absent or not numbers add nothing to the sum.
            Object value = row.value(MediaItem.fileSizeKey.getName());
            if (value instanceof Number)
            {
                size += ((Number) value).longValue();
            }
        }
        return size;
    }

    // ---------------------------------------------------------------------------------------
    // queries

    /**
     * The rows the query matches, in its order, as a cursor of (_id, ZCLASS, ZPROPS) that
     * readRecord turns into records.
     */
    public Cursor query(MediaQuery query, Set<String> fields)
    {
        // Builds an in-memory MatrixCursor from the rows select returns. ZPROPS is re-encoded, and
        // readRecord decodes it again.
        return toCursor(select(query));
    }

    public int count(MediaQuery query)
    {
        // Counts after the limit is applied, so a query with limit 10 reports at most 10.
        return select(query).size();
    }

    public int deleteByQuery(MediaQuery query)
    {
        // Sums the ZRECORD rows deleted. The link rows removed with them are not counted.
        int count = 0;
        for (Row row : select(query))
        {
            count += deleteRow(row.id);
        }
        return count;
    }

    public void updateByQuery(MediaQuery query, List<UpdateOperation> operations)
    {
        for (Row row : select(query))
        {
            for (UpdateOperation operation : operations)
            {
                // Operations apply in list order to the decoded properties before a single write,
                // and each one sees the result of the ones before. Example: SET 4 followed by
                // BIT_SET 1 leaves 5.
                apply(row.properties, operation);
            }
            ContentValues values = new ContentValues();
            values.put("ZPROPS", encode(row.properties));
            values.put("ZMODIFIED", System.currentTimeMillis());
            db().update("ZRECORD", values, "_id=?", new String[] { String.valueOf(row.id) });
        }
    }

    private static void apply(Map<PropertyKey, Object> properties, UpdateOperation operation)
    {
        PropertyKey key = operation.getProperty();
        // Looked up by name because the decoded key objects need not be the operation's key
        // object. A missing or non-number value counts as 0 bits.
        Object current = valueByName(properties, key.getName());
        int bits = current instanceof Number ? ((Number) current).intValue() : 0;
        switch (operation.getType())
        {
            case SET:
                put(properties, key, operation.getValue());
                break;
            case CLEAR:
                put(properties, key, null);
                break;
            case BIT_SET:
                // The operation's value must be an Integer here, and the result replaces the
                // stored value. Example: stored 0x21 with BIT_CLEAR 0x20 gives 0x01.
                put(properties, key, bits | (Integer) operation.getValue());
                break;
            case BIT_CLEAR:
                put(properties, key, bits & ~(Integer) operation.getValue());
                break;
        }
    }

    private static void put(Map<PropertyKey, Object> properties, PropertyKey key, Object value)
    {
        // A property is stored under one key object per name.
        PropertyKey existing = null;
        for (PropertyKey k : properties.keySet())
        {
            if (k.getName().equals(key.getName()))
            {
                existing = k;
                break;
            }
        }
        if (existing != null)
        {
            properties.remove(existing);
        }
        // A null value only removes the property, which matches encode, since encode skips nulls.
        if (value != null)
        {
            properties.put(key, value);
        }
    }

    /**
     * The query type's rows that match all its predicates (hidden entities only when the query
     * includes them), sorted, up to its limit.
     */
    List<Row> select(MediaQuery query)
    {
        int type = query.getType();
        List<Row> rows = new ArrayList<Row>();
        // Predicates and sort orders are both fetched for the query's own type.
        Set<MediaPropertyPredicate> predicates = query.getPredicates(type);
        for (Row row : rowsOfType(type))
        {
            // Group ids are attached before filtering so that predicates on the group id key have
            // a list to match against.
            withGroups(row);
            // Rows whose flags have bit 0x20 set are skipped unless the query includes hidden
            // rows. A missing flags value counts as 0.
            if (!query.isIncludeHidden() && (toLong(row.value(MediaEntity.FLAGS.getName())) & 0x20) != 0)
            {
                continue;
            }
            boolean match = true;
            for (MediaPropertyPredicate predicate : predicates)
            {
                if (!matches(row, predicate))
                {
                    match = false;
                    break;
                }
            }
            if (match)
            {
                rows.add(row);
            }
        }
        final List<MediaSortOrder> orders = query.getSortList(type);
        if (!orders.isEmpty())
        {
            // Collections.sort is stable, so rows that tie on every order keep their row-id order
            // from rowsOfType.
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                public int compare(Row lhs, Row rhs)
                {
                    for (MediaSortOrder order : orders)
                    {
                        // Orders without a key are skipped. The first remaining order that
                        // separates two rows decides their place.
                        if (order == null || order.getKey() == null)
                        {
                            continue;
                        }
                        // Unlike MediaSortOrder.compare, the direction is applied after null
                        // placement here, so in a descending step with nullsLast set, null values
                        // come first.
                        int result = compareValues(lhs.value(order.getKey().getName()), rhs.value(order.getKey().getName()),
                                order.isNullsLast());
                        if (result != 0)
                        {
                            return order.isAscending() ? result : -result;
                        }
                    }
                    return 0;
                }
            });
        }
        // A negative limit keeps every row and a limit of 0 keeps none. Example: limit 10 over 25
        // matches keeps the first 10 after sorting.
        int limit = query.getLimit(0);
        if (limit >= 0 && limit < rows.size())
        {
            // Copied so the returned list does not hold a view of the full list.
            rows = new ArrayList<Row>(rows.subList(0, limit));
        }
        return rows;
    }

    static boolean matches(Row row, MediaPropertyPredicate predicate)
    {
        Object expected = predicate.getValue();
        Object actual = row.value(predicate.getProperty().getName());
        // Only comparisons 9 and above against a number expected value turn a missing value into
        // 0.
        if (actual == null && expected instanceof Number && predicate.getComparison() >= 9)
        {
            actual = 0; // zero is stored as an absent key (PropertyBag): it orders as 0
        }
        switch (predicate.getComparison())
        {
            case 0:
                // Equality goes through valueEquals, so a list value such as the group ids matches
                // when any of its elements matches.
                return valueEquals(actual, expected);
            case 1:
            case 2:
                // Codes 1 and 2 both mean "not equal".
                return !valueEquals(actual, expected);
            case 3:
                // Case-insensitive substring test on the text forms. Dates are compared by their
                // millisecond text.
                return actual != null && expected != null && text(actual).toLowerCase().contains(text(expected).toLowerCase());
            case 4:
            {
                if (actual == null || expected == null)
                {
                    return false;
                }
                // Begins: the value, or one of its words, starts with the text.
                String value = " " + text(actual).toLowerCase();
                String start = text(expected).toLowerCase().trim();
                // Example: the value "Summer Trip" with the text "tri" gives " summer trip", which
                // contains " tri", so it matches. The text "rip" does not match, since no word
                // starts with it.
                return value.contains(" " + start);
            }
            case 5:
            case 6:
            {
                // Code 5 means the value is in the list and 6 means it is not. An expected value
                // that is not iterable finds nothing, so 5 fails and 6 passes.
                boolean found = false;
                if (expected instanceof Iterable)
                {
                    for (Object candidate : (Iterable<?>) expected)
                    {
                        if (valueEquals(actual, candidate))
                        {
                            found = true;
                            break;
                        }
                    }
                }
                return predicate.getComparison() == 5 ? found : !found;
            }
            case 8:
                // True when any expected bit is set. Example: flags 0x21 with 0x20 gives 0x20, a
                // match.
                return (toLong(actual) & toLong(expected)) != 0;
            case 7:
            case 10:
                // 10: none of the bits set (the callers' "not notified / not hidden" flag tests)
                return (toLong(actual) & toLong(expected)) == 0;
            case 9:
                // An unset number reads as 0, as the entity's int getters read it (an item never
                // shared is below share state 1).
                return compareValues(actual == null && expected instanceof Integer ? Integer.valueOf(0) : actual, expected, true) < 0;
            case 11:
                // 11: before the value (the notification expiry's "older than the boundary")
                return compareValues(actual, expected, false) < 0;
            case 12:
                // Code 12 means at or after the expected value. Against a non-null expected value,
                // a missing actual value sorts before it, so it satisfies 11 and never 12.
                return compareValues(actual, expected, false) >= 0;
            default:
                // Unknown comparison codes match nothing.
                return false;
        }
    }

    private static String text(Object value)
    {
        // A Date becomes its millisecond count, not a formatted date.
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
    }

    private static long toLong(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        if (value instanceof Date)
        {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean)
        {
            return ((Boolean) value) ? 1 : 0;
        }
        // Anything else, including null and strings, counts as 0.
        return 0;
    }

    static boolean valueEquals(Object actual, Object expected)
    {
        if (actual == null || expected == null)
        {
            // A null expected value also matches an empty list, so an "equals null" test also
            // finds rows with an empty group list as well as rows without the property.
            return actual == expected || (expected == null && isEmptyList(actual));
        }
        if (actual instanceof Collection)
        {
            for (Object element : (Collection<?>) actual)
            {
                if (valueEquals(element, expected))
                {
                    return true;
                }
            }
            return false;
        }
        // Numbers and dates compare as longs unless either side is floating point. Example:
        // Integer 5 equals Long 5, and Double 5.0 equals Integer 5 through the double comparison.
        if ((actual instanceof Number || actual instanceof Date) && (expected instanceof Number || expected instanceof Date))
        {
            if (actual instanceof Double || actual instanceof Float || expected instanceof Double || expected instanceof Float)
            {
                return ((Number) (actual instanceof Date ? toLong(actual) : actual)).doubleValue()
                        == ((Number) (expected instanceof Date ? toLong(expected) : expected)).doubleValue();
            }
            return toLong(actual) == toLong(expected);
        }
        if (actual instanceof Boolean || expected instanceof Boolean)
        {
            // A Boolean matches the number 1 or 0 and its own text in any case. Example: true
            // equals 1 and also "TRUE".
            return toLong(actual) == toLong(expected) || actual.toString().equalsIgnoreCase(expected.toString());
        }
        // All other values compare by exact, case-sensitive text.
        return actual.toString().equals(expected.toString());
    }

    private static boolean isEmptyList(Object value)
    {
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compareValues(Object lhs, Object rhs, boolean nullsLast)
    {
        if (lhs == null || rhs == null)
        {
            if (lhs == rhs)
            {
                return 0;
            }
            // Nulls are placed as in MediaSortOrder.compare. With nullsLast, a null sorts after
            // any value; without it, a null sorts before.
            return (lhs == null) == nullsLast ? 1 : -1;
        }
        if ((lhs instanceof Number || lhs instanceof Date) && (rhs instanceof Number || rhs instanceof Date))
        {
            // A date becomes its milliseconds, so a date and a number compare by value.
            double a = lhs instanceof Date ? toLong(lhs) : ((Number) lhs).doubleValue();
            double b = rhs instanceof Date ? toLong(rhs) : ((Number) rhs).doubleValue();
            return Double.compare(a, b);
        }
        if (lhs instanceof String && rhs instanceof String)
        {
            return ((String) lhs).compareToIgnoreCase((String) rhs);
        }
        if (lhs instanceof Comparable && lhs.getClass().isInstance(rhs))
        {
            return ((Comparable) lhs).compareTo(rhs);
        }
        return lhs.toString().compareTo(rhs.toString());
    }

    // ---------------------------------------------------------------------------------------
    // reading records

    /**
     * The record at the cursor's row (a cursor from query or one of the relation reads).
     */
    public <T extends MediaRecord> T readRecord(Cursor cursor, Class<T> type)
    {
        // Columns are found by name, so any cursor carrying _id, ZCLASS and ZPROPS works, whatever
        // order its columns come in.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String className = cursor.getString(cursor.getColumnIndexOrThrow("ZCLASS"));
        ItemResult properties = decode(cursor.getString(cursor.getColumnIndexOrThrow("ZPROPS")));
        return build(type, className, id, properties);
    }

    /**
     * The record with the row id, from the given properties when there are any, else from its row.
     */
    public MediaRecord loadEntity(Class<? extends MediaRecord> type, long id, ItemResult itemResult,
            MediaQueryOptions options)
    {
        // Without a row, the requested type is built from the given properties. When both exist,
        // the given properties take precedence over the stored ones.
        Row row = loadRow(id);
        if (row == null && itemResult == null)
        {
            return null;
        }
        String className = row != null ? row.className : type.getName();
        ItemResult properties = itemResult != null ? itemResult : row.properties;
        return build(type, className, id, properties);
    }

    private <T extends MediaRecord> T build(Class<T> type, String className, long id, ItemResult properties)
    {
        try
        {
            Class<?> stored = Class.forName(className);
            // The stored class is used only when it is a subtype of the requested type; otherwise
            // the requested type itself is built. A class that cannot be loaded or instantiated
            // becomes an IllegalStateException.
            Class<? extends T> recordClass = type.isAssignableFrom(stored) ? stored.asSubclass(type) : type;
            java.lang.reflect.Constructor<? extends T> constructor = recordClass.getDeclaredConstructor();
            // Allows a non-public no-argument constructor, but the class must declare one.
            constructor.setAccessible(true);
            T record = constructor.newInstance();
            // Properties are replaced as a whole, so values set by the constructor do not remain.
            // resetChangeFlags runs only after the properties and the id are in place.
            record.getProperties().clear();
            record.getProperties().putAll(properties);
            record.setId(id);
            record.resetChangeFlags();
            return record;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("cannot read " + className, e);
        }
    }

    private List<MediaRecord> readAll(List<Row> rows, Class<? extends MediaRecord> type)
    {
        List<MediaRecord> records = new ArrayList<MediaRecord>(rows.size());
        for (Row row : rows)
        {
            // Each row is built as its stored class when that class fits the requested type.
            records.add(build(type, row.className, row.id, row.properties));
        }
        return records;
    }

    // ---------------------------------------------------------------------------------------
    // relations

    public void insertItemRelation(long groupId, long itemId, int index)
    {
        link(LINK_GROUP_ITEM, groupId, itemId, index);
    }

    public void insertGroupRelation(long parentId, long groupId, int index)
    {
        link(LINK_GROUP_GROUP, parentId, groupId, index);
    }

    /**
     * Links (group, item) pairs given one after the other.
     */
    public void addItemRelations(List<Long> pairs)
    {
        // An odd trailing entry is ignored, and positions count pairs. Example: [7, 100, 7, 101]
        // links item 100 at index 0 and item 101 at index 1 to group 7.
        for (int i = 0; i + 1 < pairs.size(); i += 2)
        {
            link(LINK_GROUP_ITEM, pairs.get(i), pairs.get(i + 1), i / 2);
        }
    }

    public void addGroupRelations(List<Long> pairs)
    {
        for (int i = 0; i + 1 < pairs.size(); i += 2)
        {
            link(LINK_GROUP_GROUP, pairs.get(i), pairs.get(i + 1), i / 2);
        }
    }

    /**
     * Removes the entity from the group (from every group with parent 0).
     */
    public void clearItemRelations(long parentId, long entityId)
    {
        if (parentId == 0)
        {
            // Parent 0 removes the entity from every group, both as an item (kind 1) and as a
            // nested group (kind 2).
            db().delete("ZLINK", "ZKIND IN (1,2) AND ZTO=?", new String[] { String.valueOf(entityId) });
        }
        else
        {
            db().delete("ZLINK", "ZKIND IN (1,2) AND ZFROM=? AND ZTO=?",
                    new String[] { String.valueOf(parentId), String.valueOf(entityId) });
        }
    }

    public void removeFromGroup(long groupId, long itemId)
    {
        if (groupId == 0)
        {
            // Unlike clearItemRelations, this removes item links only and leaves nested-group
            // links in place.
            db().delete("ZLINK", "ZKIND=1 AND ZTO=?", new String[] { String.valueOf(itemId) });
        }
        else
        {
            db().delete("ZLINK", "ZKIND=1 AND ZFROM=? AND ZTO=?", new String[] { String.valueOf(groupId), String.valueOf(itemId) });
        }
    }

    /**
     * Marks the groups as modified now.
     */
    public void touchGroups(List<Long> groupIds)
    {
        ContentValues values = new ContentValues();
        values.put("ZMODIFIED", System.currentTimeMillis());
        for (Long id : groupIds)
        {
            // Only ZMODIFIED changes. Ids without a row change nothing.
            db().update("ZRECORD", values, "_id=?", new String[] { String.valueOf(id) });
        }
    }

    public void addLink(long containerId, long contentId, int index)
    {
        link(LINK_CONTAINER, containerId, contentId, index);
    }

    /**
     * Removes the container's link to the content (to all its contents for 0).
     */
    public void removeLinks(long containerId, long contentId)
    {
        if (contentId == 0)
        {
            // Content 0 removes all of the container's content links.
            db().delete("ZLINK", "ZKIND=3 AND ZFROM=?", new String[] { String.valueOf(containerId) });
        }
        else
        {
            db().delete("ZLINK", "ZKIND=3 AND ZFROM=? AND ZTO=?", new String[] { String.valueOf(containerId), String.valueOf(contentId) });
        }
    }

    private void link(int kind, long from, long to, int index)
    {
        // Deleting the same triple first means that relinking moves the link to the new index
        // instead of adding a second row.
        db().delete("ZLINK", "ZKIND=? AND ZFROM=? AND ZTO=?",
                new String[] { String.valueOf(kind), String.valueOf(from), String.valueOf(to) });
        ContentValues values = new ContentValues();
        values.put("ZKIND", kind);
        values.put("ZFROM", from);
        values.put("ZTO", to);
        values.put("ZINDEX", index);
        db().insert("ZLINK", null, values);
    }

    private List<Long> linked(int kind, long id, boolean forward)
    {
        List<Long> ids = new ArrayList<Long>();
        // Forward reads follow links from this id to others; backward reads follow links into this
        // id. Both order by ZINDEX, and rows with equal ZINDEX come in no set order.
        Cursor cursor = db().rawQuery(forward
                ? "SELECT ZTO FROM ZLINK WHERE ZKIND=? AND ZFROM=? ORDER BY ZINDEX"
                : "SELECT ZFROM FROM ZLINK WHERE ZKIND=? AND ZTO=? ORDER BY ZINDEX",
                new String[] { String.valueOf(kind), String.valueOf(id) });
        try
        {
            while (cursor.moveToNext())
            {
                ids.add(cursor.getLong(0));
            }
        }
        finally
        {
            cursor.close();
        }
        return ids;
    }

    private List<MediaRecord> records(List<Long> ids, Class<? extends MediaRecord> type, MediaQuery query)
    {
        List<Row> rows = new ArrayList<Row>(ids.size());
        for (Long id : ids)
        {
            // Ids whose row no longer exists are dropped, and the rest keep the link order.
            Row row = withGroups(loadRow(id));
            if (row != null)
            {
                rows.add(row);
            }
        }
        if (query != null)
        {
            List<Row> kept = new ArrayList<Row>(rows.size());
            for (Row row : rows)
            {
                boolean match = true;
                // Predicates are fetched for each row's own type, so a list that mixes record
                // types is filtered per type.
                for (MediaPropertyPredicate predicate : query.getPredicates(row.type))
                {
                    if (!matches(row, predicate))
                    {
                        match = false;
                        break;
                    }
                }
                if (match)
                {
                    kept.add(row);
                }
            }
            rows = kept;
        }
        return readAll(rows, type);
    }

    public List<MediaRecord> getGroupItems(long groupId, MediaQuery query)
    {
        // Only here, in getItemGroups and in entitiesOf is the query used to filter the linked
        // records.
        return records(linked(LINK_GROUP_ITEM, groupId, true), MediaItem.class, query);
    }

    public List<MediaRecord> getContainerItems(long containerId)
    {
        return records(linked(LINK_CONTAINER, containerId, true), MediaItem.class, null);
    }

    public List<MediaRecord> getNestedGroups(long groupId)
    {
        return records(linked(LINK_GROUP_GROUP, groupId, true), MediaContainer.class, null);
    }

    public List<MediaRecord> getGroupsForItem(long itemId)
    {
        return records(linked(LINK_GROUP_ITEM, itemId, false), MediaContainer.class, null);
    }

    public List<MediaRecord> getItemGroups(long itemId, MediaQuery query)
    {
        return records(linked(LINK_GROUP_ITEM, itemId, false), MediaContainer.class, query);
    }

    public List<MediaRecord> findGroupsContaining(long itemId)
    {
        return getGroupsForItem(itemId);
    }

    /**
     * The groups and containers that hold the item.
     */
    public List<MediaRecord> getItemRelatedEntities(long itemId)
    {
        // Groups come first, then containers. An id present in both lists appears twice.
        List<Long> ids = linked(LINK_GROUP_ITEM, itemId, false);
        ids.addAll(linked(LINK_CONTAINER, itemId, false));
        return records(ids, MediaRecord.class, null);
    }

    /**
     * The items and groups the group holds.
     */
    public List<MediaRecord> getGroupRelatedEntities(long groupId)
    {
        List<Long> ids = linked(LINK_GROUP_ITEM, groupId, true);
        ids.addAll(linked(LINK_GROUP_GROUP, groupId, true));
        return records(ids, MediaRecord.class, null);
    }

    public List<MediaRecord> getNotificationParticipants(long notificationId, MediaQuery query)
    {
        return records(linked(LINK_NOTIFICATION_PARTICIPANT, notificationId, true), ShareParticipant.class, null);
    }

    // ---------------------------------------------------------------------------------------
    // share events: records of type 5 (shares to participants) and 4 (shares from them), each
    // holding the entity's and the participant's row ids.

    private List<Row> shareRows(int type, String idName, long id)
    {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : rowsOfType(type))
        {
            // A share row whose id property is missing reads as 0, so it matches only id 0.
            if (toLong(row.value(idName)) == id)
            {
                rows.add(row);
            }
        }
        return rows;
    }

    private List<MediaRecord> participantsOf(int type, long entityId)
    {
        List<Long> ids = new ArrayList<Long>();
        for (Row row : shareRows(type, ShareEvent.ENTITY_ID_KEY.getName(), entityId))
        {
            long participant = toLong(row.value(ShareEvent.PARTICIPANT_ID_KEY.getName()));
            // Each participant appears once, placed by the first share row in row-id order that
            // names it. Ids of 0 or below are left out.
            if (participant > 0 && !ids.contains(participant))
            {
                ids.add(participant);
            }
        }
        return records(ids, ShareParticipant.class, null);
    }

    private List<MediaRecord> entitiesOf(int type, long participantId, MediaQuery query)
    {
        List<Long> ids = new ArrayList<Long>();
        for (Row row : shareRows(type, ShareEvent.PARTICIPANT_ID_KEY.getName(), participantId))
        {
            long entity = toLong(row.value(ShareEvent.ENTITY_ID_KEY.getName()));
            if (entity > 0 && !ids.contains(entity))
            {
                ids.add(entity);
            }
        }
        return records(ids, MediaRecord.class, query);
    }

    /** Participants who shared the entity with the user. */
    public List<MediaRecord> queryShareParticipants(long entityId, MediaQuery query)
    {
        // Type 4 rows are shares from participants, so this returns who shared the entity with the
        // user. Type 5 rows are shares to participants.
        return participantsOf(4, entityId);
    }

    /** Participants the entity was shared with. */
    public List<MediaRecord> queryOtherParticipants(long entityId, MediaQuery query)
    {
        return participantsOf(5, entityId);
    }

    public List<MediaRecord> getGroupShareParticipants(long groupId, MediaQuery query)
    {
        return participantsOf(5, groupId);
    }

    public List<MediaRecord> getGroupSharedParticipants(long groupId, MediaQuery query)
    {
        return participantsOf(4, groupId);
    }

    /**
     * Returns the entities shared with the participant as MediaRecord-typed records, each built as
     * its stored class.
     */
    public List<MediaRecord> getParticipantEntities(long participantId, MediaQuery query)
    {
        return entitiesOf(5, participantId, query);
    }

    public List<MediaRecord> getParticipantSharedEntities(long participantId, MediaQuery query)
    {
        return entitiesOf(4, participantId, query);
    }

    private void deleteShares(int type, long entityId, long participantId, MediaPropertyPredicate predicate)
    {
        for (Row row : shareRows(type, ShareEvent.ENTITY_ID_KEY.getName(), entityId))
        {
            // Groups are attached so that a predicate on the group id key can be evaluated.
            withGroups(row);
            // Participant id 0 selects every share of the entity, and a null predicate does not
            // narrow the set.
            if ((participantId == 0 || toLong(row.value(ShareEvent.PARTICIPANT_ID_KEY.getName())) == participantId)
                    && (predicate == null || matches(row, predicate)))
            {
                deleteRow(row.id);
            }
        }
    }

    /** Deletes the entity's shares to participants (of one participant unless 0). */
    public void deleteShareEventRecords(long entityId, long participantId, MediaPropertyPredicate predicate)
    {
        deleteShares(5, entityId, participantId, predicate);
    }

    public void deleteShareEvents(long entityId, long participantId, MediaPropertyPredicate predicate)
    {
        deleteShares(5, entityId, participantId, predicate);
    }

    /** Deletes the entity's shares from participants. */
    public void deleteShareEventLogs(long entityId, long participantId, MediaPropertyPredicate predicate)
    {
        deleteShares(4, entityId, participantId, predicate);
    }

    // ---------------------------------------------------------------------------------------
    // raw cursors

    /**
     * Item URLs (column "url") of the items after the row id, in row order.
     */
    public Cursor queryUrls(long afterId)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "url" });
        for (Row row : rowsOfType(0))
        {
            // Rows come in row-id order, so passing the largest id returned earlier reads only
            // items added after it.
            if (row.id > afterId)
            {
                Object url = row.value(MediaItem.assetUrlKey.getName());
                // A missing URL gives a null cell rather than dropping the row.
                cursor.addRow(new Object[] { row.id, url != null ? url.toString() : null });
            }
        }
        return cursor;
    }

    /**
     * Up to count records of the type, of the given devices (row ids of device records; all when
     * empty) and, for items, of the media type bits.
     */
    public Cursor queryCursor(int queryType, long[] entitySources, int mediaTypes, int count)
    {
        List<Row> rows = new ArrayList<Row>();
        for (Row row : rowsOfType(queryType))
        {
            // The count check runs before the media-type test, so a count of 0 returns an empty
            // cursor.
            if (rows.size() >= count)
            {
                break;
            }
            // Media types 0 mean any type. Otherwise an item needs at least one of the given bits;
            // a missing media type counts as 0 and is skipped.
            if (queryType == 0 && mediaTypes != 0 && (toLong(row.value(MediaItem.mediaTypeKey.getName())) & mediaTypes) == 0)
            {
                continue;
            }
            rows.add(row);
        }
        return toCursor(rows);
    }

    /**
     * How the cursor's columns map to properties: one mapping per record column.
     */
    public ColumnMapping[] mapColumns(Cursor cursor, int options)
    {
        String[] names = cursor.getColumnNames();
        ColumnMapping[] maps = new ColumnMapping[names.length];
        for (int i = 0; i < names.length; i++)
        {
            // Each column maps to a key named after the column, with bit 0.
            maps[i] = new ColumnMapping(i, new PropertyKey(names[i], 0L));
        }
        return maps;
    }

    /**
     * The properties of the cursor's current row.
     */
    public ItemResult mapRow(Cursor cursor, int queryType, ColumnMapping[] maps)
    {
        // A cursor carrying ZPROPS is decoded whole and the mappings are not read. Otherwise each
        // non-null column is stored as its text.
        int props = cursor.getColumnIndex("ZPROPS");
        if (props >= 0)
        {
            return decode(cursor.getString(props));
        }
        ItemResult result = new ItemResult();
        for (ColumnMapping map : maps)
        {
            if (!cursor.isNull(map.column))
            {
                result.put(map.key, cursor.getString(map.column));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // rows

    static final class Row
    {
        long id;
        int type;
        String className;
        ItemResult properties;
        /** Row ids of the groups holding the record. */
        List<Long> groups;
        /**
         * The name-to-value map is built on first lookup and kept for the row's life, so later
         * changes to properties are not reflected in it.
         */
        private HashMap<String, Object> byName;

        Object value(String name)
        {
            // The _id and group id keys are answered from the row itself, not from the stored
            // properties. The group id key reads null until withGroups has run.
            if ("_id".equals(name))
            {
                return id;
            }
            if (MediaPropertyKeys.GROUP_ID.getName().equals(name))
            {
                return groups;
            }
            if (byName == null)
            {
                byName = new HashMap<String, Object>();
                for (Map.Entry<PropertyKey, Object> entry : properties.entrySet())
                {
                    byName.put(entry.getKey().getName(), entry.getValue());
                }
            }
            return byName.get(name);
        }
    }

    private static Object valueByName(Map<PropertyKey, Object> properties, String name)
    {
        for (Map.Entry<PropertyKey, Object> entry : properties.entrySet())
        {
            if (entry.getKey().getName().equals(name))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    private Row loadRow(long id)
    {
        // Selects the same four columns, in the same order, that row() reads by position.
        Cursor cursor = db().rawQuery("SELECT _id, ZTYPE, ZCLASS, ZPROPS FROM ZRECORD WHERE _id=?", new String[] { String.valueOf(id) });
        try
        {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    private List<Row> rowsOfType(int type)
    {
        List<Row> rows = new ArrayList<Row>();
        // Ordered by row id, which gives select its order before sorting and gives queryUrls
        // ascending ids.
        Cursor cursor = db().rawQuery("SELECT _id, ZTYPE, ZCLASS, ZPROPS FROM ZRECORD WHERE ZTYPE=? ORDER BY _id",
                new String[] { String.valueOf(type) });
        try
        {
            while (cursor.moveToNext())
            {
                rows.add(row(cursor));
            }
        }
        finally
        {
            cursor.close();
        }
        return rows;
    }

    private static Row row(Cursor cursor)
    {
        Row row = new Row();
        // Reads by position: 0 _id, 1 ZTYPE, 2 ZCLASS, 3 ZPROPS.
        row.id = cursor.getLong(0);
        row.type = cursor.getInt(1);
        row.className = cursor.getString(2);
        row.properties = decode(cursor.getString(3));
        return row;
    }

    private Row withGroups(Row row)
    {
        if (row != null && row.groups == null)
        {
            // Backward kind-1 links, meaning the groups that hold this record as an item. They are
            // loaded once per row.
            row.groups = linked(LINK_GROUP_ITEM, row.id, false);
        }
        return row;
    }

    private static MatrixCursor toCursor(List<Row> rows)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "ZCLASS", "ZPROPS" }, rows.size());
        for (Row row : rows)
        {
            // Properties are re-encoded, so the cursor text is encode's output rather than the
            // exact stored text.
            cursor.addRow(new Object[] { row.id, row.className, encode(row.properties) });
        }
        return cursor;
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    // ---------------------------------------------------------------------------------------
    // property encoding: [name, bit, kind, value] per property

    static String encode(Map<PropertyKey, Object> properties)
    {
        // Each property becomes [name, bit, kind letter, value]. Example: an Integer 5 under a key
        // named X with bit 1 becomes ["X",1,"i",5].
        JSONArray array = new JSONArray();
        for (Map.Entry<PropertyKey, Object> entry : properties.entrySet())
        {
            Object value = entry.getValue();
            if (value == null)
            {
                // Null values are left out and come back absent after decode.
                continue;
            }
            JSONArray item = new JSONArray();
            item.put(entry.getKey().getName());
            item.put(entry.getKey().getBit());
            try
            {
                if (value instanceof String)
                {
                    item.put("s").put(value);
                }
                else if (value instanceof Integer)
                {
                    item.put("i").put(value);
                }
                else if (value instanceof Long)
                {
                    item.put("l").put(value);
                }
                else if (value instanceof Double || value instanceof Float)
                {
                    // A Float is widened to double and tagged f, so decode narrows it back to a
                    // float.
                    item.put(value instanceof Double ? "d" : "f").put(((Number) value).doubleValue());
                }
                else if (value instanceof Boolean)
                {
                    item.put("b").put(value);
                }
                else if (value instanceof Date)
                {
                    item.put("t").put(((Date) value).getTime());
                }
                else if (value instanceof URL)
                {
                    // unnamed.Url values are tagged v and other URLs u, so decode rebuilds the
                    // same class from the text. The v test has to come first inside this branch.
                    item.put(value instanceof unnamed.Url ? "v" : "u").put(value.toString());
                }
                else if (value instanceof byte[])
                {
                    item.put("x").put(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
                }
                else if (value instanceof Collection)
                {
                    JSONArray list = new JSONArray();
                    for (Object element : (Collection<?>) value)
                    {
                        // Elements are stored as text, so after decode every list or set holds
                        // strings. A Set is tagged e and comes back as a HashSet, so its order is
                        // lost.
                        list.put(element != null ? element.toString() : JSONObject.NULL);
                    }
                    item.put(value instanceof Set ? "e" : "a").put(list);
                }
                else
                {
                    // Any other type is kept as its toString text and comes back as a String.
                    item.put("s").put(value.toString());
                }
            }
            catch (JSONException e)
            {
                // A property whose value JSON rejects, such as a NaN or infinite double, is left
                // out instead of failing the whole write.
                continue;
            }
            array.put(item);
        }
        return array.toString();
    }

    static ItemResult decode(String text)
    {
        ItemResult result = new ItemResult();
        // A null column gives an empty property set.
        if (text == null)
        {
            return result;
        }
        try
        {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++)
            {
                JSONArray item = array.getJSONArray(i);
                // A fresh key object is made from the stored name and bit, which is why other code
                // here looks properties up by name.
                PropertyKey key = new PropertyKey(item.getString(0), item.getLong(1));
                String kind = item.getString(2);
                Object value;
                // Dispatch uses the kind's first letter. Unknown letters, including s, read the
                // value as a string.
                switch (kind.charAt(0))
                {
                    case 'i':
                        value = item.getInt(3);
                        break;
                    case 'l':
                        value = item.getLong(3);
                        break;
                    case 'd':
                        value = item.getDouble(3);
                        break;
                    case 'f':
                        value = (float) item.getDouble(3);
                        break;
                    case 'b':
                        value = item.getBoolean(3);
                        break;
                    case 't':
                        // Dates are stored as milliseconds since the epoch and come back as Date
                        // objects.
                        value = new Date(item.getLong(3));
                        break;
                    case 'u':
                        value = new URL(item.getString(3));
                        break;
                    case 'v':
                        value = new unnamed.Url(item.getString(3));
                        break;
                    case 'x':
                        value = Base64.decode(item.getString(3), Base64.NO_WRAP);
                        break;
                    case 'a':
                    case 'e':
                    {
                        JSONArray list = item.getJSONArray(3);
                        // Tag e comes back as a HashSet and tag a as an ArrayList. JSON nulls come
                        // back as null elements.
                        Collection<String> elements = kind.charAt(0) == 'e' ? new HashSet<String>() : new ArrayList<String>();
                        for (int j = 0; j < list.length(); j++)
                        {
                            elements.add(list.isNull(j) ? null : list.getString(j));
                        }
                        value = elements;
                        break;
                    }
                    default:
                        value = item.getString(3);
                        break;
                }
                result.put(key, value);
            }
        }
        catch (JSONException e)
        {
            // Any malformed entry fails the whole decode, whereas encode skips a single bad
            // property.
            throw new IllegalStateException("bad record properties", e);
        }
        return result;
    }
}
