package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/**
 * Stand-in for SQLCipher's SQLiteException: the stand-in SQLiteDatabase throws it in place of the
 * platform's SQLiteException, so catch blocks of either SQLCipher exception type see it.
 */
public class SQLiteException extends SQLException {

    public SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
