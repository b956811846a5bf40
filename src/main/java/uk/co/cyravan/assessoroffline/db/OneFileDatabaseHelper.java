/*
 * Keeps one shared SQLiteOpenHelper for the database named "onefile" and gives callers that
 * database's file path. getInstance builds the helper lazily from the application context, and
 * copyDataBase resolves the path through the context stored by the constructor. onCreate and
 * onUpgrade are empty, so this helper never creates or migrates any tables.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;

public class OneFileDatabaseHelper extends SQLiteOpenHelper{

    private static OneFileDatabaseHelper mInstance = null;

    private static final String DATABASE_NAME = "onefile";
    private static final int DATABASE_VERSION = 707;
    private Context mCxt;

    public static OneFileDatabaseHelper getInstance(Context ctx) {
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new OneFileDatabaseHelper(ctx.getApplicationContext());
        }

        return mInstance;
    }


    /**
     * Only returns the path where the platform keeps the "onefile" database; nothing is read or
     * copied here.
     */
    public File copyDataBase() throws IOException
    {

        File DataBase = mCxt.getDatabasePath(DATABASE_NAME);
        return DataBase;
    }


    private OneFileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mCxt = context;

    }


@Override
    public void onCreate(SQLiteDatabase db)
{
}

@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
    }

}
