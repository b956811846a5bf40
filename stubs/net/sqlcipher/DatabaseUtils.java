package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for SQLCipher's DatabaseUtils: only its InsertHelper, which is the platform's
 * android.database.DatabaseUtils.InsertHelper over the database that the stand-in SQLiteDatabase
 * wraps.
 */
public class DatabaseUtils {

    @SuppressWarnings("deprecation")
    public static class InsertHelper extends android.database.DatabaseUtils.InsertHelper {

        public InsertHelper(SQLiteDatabase db, String tableName) {
            super(db.getPlatformDatabase(), tableName);
        }
    }
}
