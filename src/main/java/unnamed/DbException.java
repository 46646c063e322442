/*
 * Database error type: a SQLiteException built with or without a reason text.
 */
package unnamed;

import android.database.sqlite.SQLiteException;

/** Database error. */
public class DbException extends SQLiteException {
    
    public DbException() {
        super();
    }
    
    public DbException(String reason) {
        super(reason);
    }
}
