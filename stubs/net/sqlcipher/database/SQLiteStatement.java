/*
 * Wraps one compiled platform statement and hands each call on to it.
 */
package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteStatement: hands each call on to the platform's
 * android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void execute() {
        statement.execute();
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void close() {
        statement.close();
    }
}
