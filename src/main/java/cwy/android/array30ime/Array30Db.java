/*
 * Wraps one SQLite database that holds seven tables for the input method: a word table keyed by
 * root with a use rate, a temporary table of the same shape, a phonetic table of the same shape, a
 * map table of a string with start and end integers, an association table, a rate list, and a
 * two-word pairs table. A caller constructs it with a location, calls open() before any insert,
 * query, drop or transaction call, and calls close() afterwards. Every method works through the
 * shared db field, which stays null until open(). Location 0 opens a file under /sdcard/array30
 * and creates the tables itself; any other location goes through the nested SQLiteOpenHelper.
 */
package cwy.android.array30ime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class Array30Db {
    public final static String FN_ROWID = "_id";
    public final static String FN_WORD = "word";
    public final static String FN_WORD_ROOT = "word_root";
    public final static String FN_USED_RATE = "used_rate";

    //word map
    public final static String FN_WORD_MAP = "word_map";
    public final static String FN_MAP_START = "map_start";
    public final static String FN_MAP_END = "map_end";

    //word association
    public final static String FN_WORD_ASSOC = "word_assoc";

    //tc to sc
    public final static String FN_WORD2 = "word2";

    //word phonetic
    public final static String PHONETIC_TABLE = "phonetic_table";

    public final static String WORD_ASSOC_TABLE = "word_assoc_table";
    public final static String WORD_MAP_TABLE = "word_map_table";
    public final static String WORD_TABLE = "word_table";
    public final static String TMP_WORD_TABLE = "tmp_word_table";
    public final static String WORD_RATE_TABLE = "word_rate_table";
    public final static String TC_TO_SC_TABLE = "tctosc_table";

    /**
     * Column order here matches ID_COLUMN through USED_RATE_COLUMN, so those indices apply only to
     * cursors from query, query_tmp and query_phonetic, which pass this projection.
     */
    public final static String[] PROJECTION = new String[] {
            FN_ROWID, FN_WORD, FN_WORD_ROOT, FN_USED_RATE};

    public static final int ID_COLUMN = 0;
    public static final int WORD_COLUMN = 1;
    public static final int WORD_ROOT_COLUMN = 2;
    public static final int USED_RATE_COLUMN = 3;
    /**
     * These three indices and WORD_ASSOC_COLUMN assume a null projection, which returns columns in
     * create order: the map table is _id, word_map, map_start, map_end, so map_start is index 2.
     * The association table is _id, word, word_assoc, so word_assoc is also index 2.
     */
    public static final int WORD_MAP_COLUMN = 1;
    public static final int MAP_START_COLUMN = 2;
    public static final int MAP_END_COLUMN = 3;
    public static final int WORD_ASSOC_COLUMN = 2;

    private String database_name;
    /**
     * Static because DatabaseHelper is a static nested class and reads this in its constructor; it
     * is shared by all instances, so the name set last is the one any helper created afterwards
     * uses.
     */
    private static String DATABASE_NAME;

    private static final String CREATE_WORD_MAP_TABLE =
        "create table " + WORD_MAP_TABLE + " (_id integer primary key autoincrement, "
        + FN_WORD_MAP + " text,"
        + FN_MAP_START + " integer,"
        + FN_MAP_END + " integer);";

    private static final String CREATE_WORD_TABLE =
        "create table " + WORD_TABLE + " (_id integer primary key autoincrement, "
        + FN_WORD + " text,"
        + FN_WORD_ROOT + " text,"
        + FN_USED_RATE + " integer);";

    private static final String CREATE_TMP_WORD_TABLE =
        "create table " + TMP_WORD_TABLE + " (_id integer primary key autoincrement, "
        + FN_WORD + " text,"
        + FN_WORD_ROOT + " text,"
        + FN_USED_RATE + " integer);";

    private static final String CREATE_WORD_ASSOC_TABLE =
        "create table " + WORD_ASSOC_TABLE + " (_id integer primary key autoincrement, "
        + FN_WORD + " text,"
        + FN_WORD_ASSOC + " text);";

    private static final String CREATE_PHONETIC_TABLE =
            "create table " + PHONETIC_TABLE + " (_id integer primary key autoincrement, "
            + FN_WORD + " text,"
            + FN_WORD_ROOT + " text,"
            + FN_USED_RATE + " integer);";

    private static final String CREATE_WORDRATE_TABLE =
            "create table " + WORD_RATE_TABLE + " (_id integer primary key autoincrement, "
            + FN_WORD + " text);";

    private static final String CREATE_TCTOSC_TABLE =
            "create table " + TC_TO_SC_TABLE + " (_id integer primary key autoincrement, "
            + FN_WORD + " text,"
            + FN_WORD2 + " text);";

    /**
     * Only the helper path checks this; raising it makes onUpgrade drop all seven tables and
     * recreate them empty, losing their rows. The sdcard path ignores it.
     */
    private static final int DATABASE_VERSION = 1;

    public String Tag = "array30 db";

    private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    /**
     * Chooses the branch in open() and close(); 0 means the sdcard file, any other value means the
     * helper.
     */
    private int mLocation;  // database location, from phone or from sdcard
    private final static String TAG = "array30 db";

    // constructor
    // location: 0, database located on a sdcard emulation
    //           1, database located on mobile phone memory
    public Array30Db(Context ctx, String db_name) {
        this.context = ctx;
        this.database_name = db_name;
        // The two-argument form always takes the sdcard path and never builds a helper.
        this.mLocation = 0;
        this.DBHelper = null;
    }

    public Array30Db(Context ctx, String db_name, int location) {
        this.context = ctx;
        mLocation = location;

        if (location == 0) {
            DBHelper = null;
            this.database_name = db_name;
        } else {
            // Must be assigned before the helper is constructed, since the helper's constructor
            // reads it.
            Array30Db.DATABASE_NAME = db_name;
            DBHelper = new DatabaseHelper(context);
            if (DBHelper == null)
                Log.e(TAG, "can not create db helper");
            else
                Log.v(TAG, "db helper is created ");
        }
    }

    public Array30Db open() throws SQLException {

        if (mLocation == 0) {
            // open database from a sdcard emulation
            File mDatabaseFile = new File("/sdcard/array30", database_name);
            // An existing file is assumed to already contain all the tables, so nothing is created
            // for it; a table missing from such a file only fails when it is first used.
            if (mDatabaseFile.exists())
            {
                db = SQLiteDatabase.openOrCreateDatabase(mDatabaseFile.getPath(), null);
                Log.v(Tag, "open database name=" + mDatabaseFile.getPath() + "(already exist)");
            }
            else {
                Log.v(Tag, "create new database name=" + database_name);
                db = SQLiteDatabase.openOrCreateDatabase(mDatabaseFile.getPath(), null);
                // These run only for a new file because the create statements lack "if not exists"
                // and would throw on a table that already exists.
                db.execSQL(CREATE_WORD_TABLE);
                db.execSQL(CREATE_TMP_WORD_TABLE);
                db.execSQL(CREATE_WORD_MAP_TABLE);
                db.execSQL(CREATE_WORD_ASSOC_TABLE);
                db.execSQL(CREATE_PHONETIC_TABLE);
                db.execSQL(CREATE_TCTOSC_TABLE);
                db.execSQL(CREATE_WORDRATE_TABLE);
            }
        } else {
            // open database from memory
            db = DBHelper.getWritableDatabase();
            // On the first run the getWritableDatabase call above triggers
            // DatabaseHelper.onCreate, which builds the tables.
            Log.v(TAG, "on open in memory DB");
        }

        return this;
    }

    /**
     * Closes in the same way open() opened, so it requires open() to have run first; on the sdcard
     * path db is still null otherwise.
     */
    public void close() {
        if (mLocation == 0) {
            db.close();
        } else {
            DBHelper.close();
        }
    }

    /**
     * These three follow SQLiteDatabase's usual sequence: begin, mark successful after the work,
     * then end; ending without the mark rolls the work back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    /**
     * Ends a transaction left open without setTransactionSuccessful, which rolls it back, and
     * closes the database. Does nothing when the database was never opened or is closed already.
     */
    public void rollbackAndClose() {
        if (db != null && db.isOpen()) {
            if (db.inTransaction())
                db.endTransaction();
            close();
        }
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted; the
     * other insert methods return the same way for their own tables.
     */
    public long insert(String w, String w_r, int used_rate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);
        initialValues.put(FN_WORD_ROOT, w_r);
        initialValues.put(FN_USED_RATE, used_rate);

        return db.insert(WORD_TABLE, null, initialValues);
    }

    public long insert_tmp(String w, String w_r, int used_rate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);
        initialValues.put(FN_WORD_ROOT, w_r);
        initialValues.put(FN_USED_RATE, used_rate);

        return db.insert(TMP_WORD_TABLE, null, initialValues);
    }

    /**
     * Stores a string together with a start and an end integer; nothing here checks that start is
     * not greater than end.
     */
    public long insert_map(String w, int start, int end) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD_MAP, w);
        initialValues.put(FN_MAP_START, start);
        initialValues.put(FN_MAP_END, end);

        return db.insert(WORD_MAP_TABLE, null, initialValues);
    }

    public long insert_assoc(String w, String w_a) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);
        initialValues.put(FN_WORD_ASSOC, w_a);

        return db.insert(WORD_ASSOC_TABLE, null, initialValues);
    }

    public long insert_phonetic(String w, String w_r, int used_rate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);
        initialValues.put(FN_WORD_ROOT, w_r);
        initialValues.put(FN_USED_RATE, used_rate);

        return db.insert(PHONETIC_TABLE, null, initialValues);
    }

    /**
     * The rate table has only a word column besides _id.
     */
    public long insert_rate( String w) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);

        return db.insert(WORD_RATE_TABLE, null, initialValues);
    }

    public long insert_tctosc( String w, String w2) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(FN_WORD, w);
        initialValues.put(FN_WORD2, w2);

        return db.insert(TC_TO_SC_TABLE, null, initialValues);
    }
    
    /**
     * Each drop method empties one table by dropping and recreating it with the same definition,
     * so the table and its schema exist again once it returns. Dropping also removes its
     * autoincrement counter, so new ids start again at 1, unlike deleteAll.
     */
    public void dropTable() {
        db.execSQL("DROP TABLE IF EXISTS " + WORD_TABLE);
        db.execSQL(CREATE_WORD_TABLE);
    }

    public void dropTmpTable() {
        db.execSQL("DROP TABLE IF EXISTS " + TMP_WORD_TABLE);
        db.execSQL(CREATE_TMP_WORD_TABLE);
    }

    public void dropMapTable() {
        db.execSQL("DROP TABLE IF EXISTS " + WORD_MAP_TABLE);
        db.execSQL(CREATE_WORD_MAP_TABLE);
    }

    public void dropAssocTable() {
        db.execSQL("DROP TABLE IF EXISTS " + WORD_ASSOC_TABLE);
        db.execSQL(CREATE_WORD_ASSOC_TABLE);
    }

    public void dropPhoneticTable() {
        db.execSQL("DROP TABLE IF EXISTS " + PHONETIC_TABLE);
        db.execSQL(CREATE_PHONETIC_TABLE);
    }

    public void dropRateTable() {
        db.execSQL("DROP TABLE IF EXISTS " + WORD_RATE_TABLE);
        db.execSQL(CREATE_WORDRATE_TABLE);
    }

    public void dropTcToScTable() {
        db.execSQL("DROP TABLE IF EXISTS " + TC_TO_SC_TABLE);
        db.execSQL(CREATE_TCTOSC_TABLE);
    }

    /**
     * A null where clause deletes every row of the word table; the result is false when the table
     * was already empty.
     */
    public boolean deleteAll() {

        return db.delete(WORD_TABLE, null, null) > 0;
    }

    /**
     * Only the word table is affected; the result is the number of rows removed, and a null where
     * removes all of them.
     */
    public int delete(String where , String[] where_clause) {

        return db.delete(WORD_TABLE, where, where_clause);
    }

    /**
     * The caller owns the returned cursor and must close it; columns follow PROJECTION, and a null
     * OrderBy leaves row order to SQLite.
     */
    public Cursor query(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(WORD_TABLE, PROJECTION, where, where_clause, null, null, OrderBy);

        return cursor;
    }

    public Cursor query_tmp(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(TMP_WORD_TABLE, PROJECTION, where, where_clause, null, null, OrderBy);

        return cursor;
    }


    /**
     * A null projection returns every column of the association table, so read word_assoc with
     * WORD_ASSOC_COLUMN.
     */
    public Cursor query_assoc(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(WORD_ASSOC_TABLE, null, where, where_clause, null, null, OrderBy);

        return cursor;
    }

    public Cursor query_phonetic(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(PHONETIC_TABLE, PROJECTION, where, where_clause, null, null, OrderBy);

        return cursor;
    }

    /**
     * Returns all columns, which for this table are _id and word.
     */
    public Cursor query_rate(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(WORD_RATE_TABLE, null, where, where_clause, null, null, OrderBy);

        return cursor;
    }

    /**
     * Returns all columns: _id, word and word2.
     */
    public Cursor query_tctosc(String where, String[] where_clause, String OrderBy) {

        Cursor cursor = db.query(TC_TO_SC_TABLE, null, where, where_clause, null, null, OrderBy);

        return cursor;
    }

    /**
     * Every row of the word table, unfiltered and in no set order.
     */
    public Cursor queryAll() {
        return db.query(WORD_TABLE, PROJECTION, null, null, null, null,
                null);
    }

    /**
     * Every row and column of the map table; read it with WORD_MAP_COLUMN, MAP_START_COLUMN and
     * MAP_END_COLUMN.
     */
    public Cursor queryAllMap() {
        return db.query(WORD_MAP_TABLE, null, null, null, null, null,
                null);
    }

    /**
     * Used only for locations other than 0; SQLiteOpenHelper calls onCreate when the file has no
     * tables yet and onUpgrade when its stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            Log.v(TAG, "on create in database helper");

            // Creates the same seven tables as the sdcard branch of open(); their order differs
            // but none depends on another.
            db.execSQL(CREATE_WORD_TABLE);
            db.execSQL(CREATE_TMP_WORD_TABLE);
            db.execSQL(CREATE_WORD_MAP_TABLE);
            db.execSQL(CREATE_WORD_ASSOC_TABLE);
            db.execSQL(CREATE_PHONETIC_TABLE);
            db.execSQL(CREATE_WORDRATE_TABLE);
            db.execSQL(CREATE_TCTOSC_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every table is dropped before onCreate runs because the create statements would fail
            // on tables that still exist.
            db.execSQL("DROP TABLE IF EXISTS " + WORD_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TMP_WORD_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + WORD_MAP_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + WORD_ASSOC_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + PHONETIC_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + WORD_RATE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + TC_TO_SC_TABLE);
            onCreate(db);
        }
    }
}
