/*
 * Opens the local jokes database and fills it from a bundled asset when the database is first
 * created. onCreate only raises a flag. SQLiteOpenHelper then calls onOpen on the same connection,
 * which sees the flag, clears it and copies the asset's computer table in. If the copy throws an
 * IOException, the connection is closed and the database deleted, so the next open creates and
 * copies again.
 */
package com.prilenex.robotic.bellinofree.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JokesDbHelper extends SQLiteOpenHelper {

    //Information to database
    public static final String TABLE_COMPUTER = "computer";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_JOKE = "joke";

    public static final String DATABASE_NAME = "jokes";
    public static final int DATABASE_VERSION = 1;

    private static final String ASSET_DIR = "database/";

    /**
     * Set by onCreate and cleared by the following onOpen, so the asset copy runs only after a new
     * database is created.
     */
    private boolean mDBWasCreated;
    private final Context mContext;


    public JokesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDBWasCreated = false;
        mContext = context;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.d("bellino", "onOpen Sql Database");
        Log.d("bellino", "Thread onOpen " + Thread.currentThread().getName());
        if (mDBWasCreated) {
            // Cleared before copying, so a later onOpen on this helper doesn't copy the rows a
            // second time.
            mDBWasCreated = false;
            try {
                copyDataBase(db);
            } catch (IOException ex) {
                Log.e("bellino", "Error has been occurred at the copying of the data.\n Empty database is deleted");
                // getReadableDatabase can't be called while the database opens, so this connection is
                // closed and the file deleted here; the next open creates it and copies again.
                db.close();
                mContext.deleteDatabase(DATABASE_NAME);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("bellino", "onCreate Sql database");
        mDBWasCreated = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("bellino", "onUpgrade Sql Database");
    }

    private void copyDataBase(SQLiteDatabase inputDB) throws IOException {
        // The asset is copied into a file of its own and its table into the open database through
        // the connection passed in, so the live database file is never overwritten.
        File assetCopy = mContext.getDatabasePath("jokes.asset");
        try (InputStream input = mContext.getAssets().open(ASSET_DIR + "jokes");
             OutputStream dbOut = new FileOutputStream(assetCopy.getAbsolutePath())) {
            byte[] buffer = new byte[1024];
            int length;
            while((length = input.read(buffer)) != -1) {
                dbOut.write(buffer, 0, length);
            }
            dbOut.flush();
        }
        // Attaches the asset copy under the schema name asset, so this connection can read its
        // tables next to the main database.
        inputDB.execSQL("ATTACH DATABASE ? AS asset", new Object[] { assetCopy.getAbsolutePath() });
        // Runs the CREATE statement stored in the asset's schema for the computer table, so the
        // new table has the asset's columns before any rows arrive.
        inputDB.execSQL(DatabaseUtils.stringForQuery(inputDB,
                "SELECT sql FROM asset.sqlite_master WHERE name = ?", new String[] { TABLE_COMPUTER }));
        // SELECT * inserts the rows by column position, which lines up because the table was
        // created from the asset's own definition.
        inputDB.execSQL("INSERT INTO " + TABLE_COMPUTER + " SELECT * FROM asset." + TABLE_COMPUTER);
        inputDB.execSQL("DETACH DATABASE asset");
        assetCopy.delete();
    }

    public boolean deleteDatabase() {
        boolean ret = false;
        // Getting the database first may create it and run the asset copy before the connection is
        // closed and the file removed.
        SQLiteDatabase db = this.getReadableDatabase();
        if(db.isOpen()) {
            Log.d("bellino", "Database is closed and afterwards it will be deleted.");
            db.close();
        }

        // Returns true only when a file was found at the database path.
        File database = mContext.getDatabasePath(DATABASE_NAME);
        if(database.isFile() || database.exists()) {
            Log.d("bellino", "Database has been deleted");
            database.delete();
            ret = true;
        }
        return ret;
    }
}
