package unnamed;

import com.altarel.util.URL;

import com.altarel.IMP.medialibrary.PropertyKey;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps back and forth from an SQLite cursor to java key/values.
 * Column type codes: 0 text, 1 integer, 2 long, 3 double, 4 float, 5 url, 6 date.
 */
public final class RowMapper {

	/**
	 * Reads the row id from the cursor, or 0 if there is none.
	 * @param cursor
	 */
	public static long readId(Cursor cursor) {
        // Returns 0 when the cursor is null or has no _id column.
        long row_id = 0L;
        if (cursor != null) {
            int idIndex = cursor.getColumnIndex(DataModel.idColumn.getName());
            if (idIndex >= 0) {
              row_id = cursor.getLong(idIndex);
            }
        }		
        return row_id;
	}
	
	
	/**
	 * Maps from persistent SqLite data into keys and values of a persistent entity.
	 * @param cursor
	 * @param row Map to hold the data
	 * @param tableDefinition Sql table model
	 * @return the row id
	 */
	public static long readRow(Cursor cursor, Map<PropertyKey,Object> row, TableDefinition tableDefinition) {
		// Precondition: cursor column i must match columns[i]. Extra cursor columns throw
		// ArrayIndexOutOfBoundsException. The id is found by column name, not by position.
		PurchaseRecord[] columns = tableDefinition.columns;
		long row_id = 0L;
		if (cursor != null) {
			String[] columnNames = cursor.getColumnNames();
			int idx = -1;
			
			for(String columnName: columnNames) {
				
				idx++;
				PurchaseRecord desc = columns[idx];
				PropertyKey key = desc.item;
				
				if (DataModel.idColumn.getName().equals(columnName)) {
					row_id = cursor.getLong(idx);
				} else {
					switch (desc.state) {
					case 0:
						String textValue = cursor.getString(idx);
						if (textValue != null) {
							row.put(key, textValue);
						}
						break;
					case 1:
						int intValue = cursor.getInt(idx);
						// Zero and null values are left out of the map. A stored 0 therefore reads
						// back as absent, just like NULL.
						if (intValue != 0) {
							row.put(key, Integer.valueOf(intValue));
						}
						break;
					case 2:
						long longValue = cursor.getLong(idx);
						if (longValue != 0) {
							row.put(key, Long.valueOf(longValue));
						}
						break;
					case 3:
						double rationalValue = cursor.getDouble(idx);
						if (rationalValue != 0.0D) {
							row.put(key, Double.valueOf(rationalValue));
						}
						break;
					case 4:
						float floatValue = cursor.getFloat(idx);
						if (floatValue != 0.0F) {
							row.put(key, Float.valueOf(floatValue));
						}
						break;
					case 5:
						textValue = cursor.getString(idx);
						if (textValue != null) {
							URL url = new URL(textValue);
							row.put(key, url);
						}
						break;
					case 6:
						longValue = cursor.getLong(idx);
						if (longValue != 0) {
							Date date = new Date(longValue);
							row.put(key, date);
						}
						break;
					default:
						// Type codes outside 0 to 6 are rejected.
						throw new IllegalArgumentException("SQL -> P failed: <" + columnName + ", " + key + ", " + desc.state);
					}
				}
			} 
		}
		return row_id;
	}
	
	
	public static ContentValues toContentValues(Map<PropertyKey,Object> bag, long id, TableDefinition table) {
		return toContentValues(bag, id, table, true);
	}
	
	/**
	 * Map from an entity (uses object) into a sqlite record for inserting into a database.
	 * @param bag
	 * @param id
	 * @param table
	 * @param nullToNull put SQL nulls for missing values
	 */
	public static ContentValues toContentValues(Map<PropertyKey,Object> bag, long id, TableDefinition table, boolean nullToNull) {
		// Each value is cast according to its column's type code. A value of the wrong Java type
		// throws ClassCastException.
		PurchaseRecord[] records = table.columns;
		int columnTotal = records.length;
		ContentValues values = new ContentValues(columnTotal);
		
		
		for(int idx=0; idx < records.length; idx++) {
			PurchaseRecord desc = records[idx];
			String column = desc.productId;
			PropertyKey key = desc.item;
			Object data = bag.get(key);
			if (data != null) {
				
				switch (desc.state) {
				case 0:
					values.put(column, (String)data);
					break;
				case 1:
					values.put(column, (Integer)data);
					break;
				case 2:
					values.put(column, (Long)data);
					break;
				case 3:
					values.put(column, (Double)data);
					break;
				case 4:
					values.put(column, (Float)data);
					break;
				case 6:
					long longValue= ((Date)data).getTime();
					values.put(column, Long.valueOf(longValue));
					break;
				case 5:
					String textValue = ((URL)data).getSpec();
					values.put(column, textValue);
					break;
				default:
					throw new IllegalArgumentException("P -> SQL failed: <" + column + ", " + key + ", " + data.getClass().getName());
				}
			} else if (nullToNull) {
				values.putNull(column);
			}
		}
		// An id of 0 means no id is written. The _id column may then be NULL, and SQLite assigns a
		// new rowid on insert.
		if (id != 0) {
			values.put(DataModel.idColumn.getName(), Long.valueOf(id));
		}		
		return values;
	}
	
	/**
	 * Return a Map sized for an SQL row result, not counting the id column.
	 * @param cursor
	 * @param table
	 */
	public static Map<PropertyKey,Object> createRowMap(Cursor cursor, TableDefinition table) {
		// One slot fewer, for the id column. A cursor with no columns stays at 0.
		int colSize = cursor.getColumnCount();
		if (colSize > 0) {
			colSize = colSize - 1;
		}
		return new HashMap<PropertyKey,Object>(colSize);
	}

}
