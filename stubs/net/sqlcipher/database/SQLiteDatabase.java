package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: hands each call on to the platform's
 * android.database.sqlite.SQLiteDatabase. The key (password) is accepted and not applied: the
 * database files are plain SQLite files. loadLibs does nothing. rawExecSQL carries out SQLCipher's
 * export statements as a plain copy: ATTACH runs without its KEY clause, and
 * sqlcipher_export('x') copies the schema and rows of main, and its user_version, into x.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    private static final Pattern KEY_CLAUSE = Pattern.compile("(?i)\\s+KEY\\s+'[^']*'");
    private static final Pattern EXPORT = Pattern.compile("(?i)sqlcipher_export\\s*\\(\\s*'([^']*)'\\s*\\)");
    private static final Pattern CREATE = Pattern.compile(
            "(?i)\\s*CREATE\\s+(UNIQUE\\s+)?(TABLE|INDEX|VIEW|TRIGGER)\\s+(IF\\s+NOT\\s+EXISTS\\s+)?");

    /** Only null is passed for it. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    /** The wrapped platform database, for the InsertHelper stand-in. */
    public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return db;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(db.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    /** Runs one statement, with SQLCipher's statements carried out as described above. */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.find()) {
            export(export.group(1));
        } else if (sql.trim().regionMatches(true, 0, "ATTACH", 0, 6)) {
            execSQL(KEY_CLAUSE.matcher(sql).replaceAll(""));
        } else {
            execSQL(sql);
        }
    }

    /**
     * Creates each table of main in the attached schema and copies its rows, then the indexes,
     * views and triggers; sqlite_sequence is created by SQLite itself, so only its rows are copied.
     */
    private void export(String schema) {
        Cursor objects = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql IS NOT NULL"
                + " ORDER BY type <> 'table', name = 'sqlite_sequence'", null);
        while (objects.moveToNext()) {
            String name = objects.getString(1);
            if (name.equals("sqlite_sequence")) {
                execSQL("DELETE FROM " + schema + ".sqlite_sequence");
            } else {
                String create = objects.getString(2);
                Matcher head = CREATE.matcher(create);
                head.lookingAt();
                execSQL(head.group() + schema + "." + create.substring(head.end()));
            }
            if (objects.getString(0).equals("table")) {
                execSQL("INSERT INTO " + schema + ".\"" + name + "\" SELECT * FROM main.\"" + name + "\"");
            }
        }
        objects.close();

        Cursor file = db.rawQuery("SELECT file FROM pragma_database_list WHERE name = ?", new String[]{schema});
        file.moveToFirst();
        android.database.sqlite.SQLiteDatabase copy = android.database.sqlite.SQLiteDatabase.openDatabase(
                file.getString(0), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        file.close();
        copy.setVersion(db.getVersion());
        copy.close();
    }
}
