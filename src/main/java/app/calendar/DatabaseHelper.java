/*
 * Stores vocabulary data in a local SQLite database: dictionaries, their entries, example usages
 * per entry, packs keyed by a Google Drive id, and per-period counts of learned entries.
 * SQLiteOpenHelper calls onCreate for a new database, onUpgrade to bring an older schema forward,
 * and onOpen on each open, where foreign keys are switched on so deletes cascade from dictionaries
 * to entries to usages. The create and update methods trim and normalise text before writing. The
 * query methods build SQL and return either raw cursors or objects built by the read methods, and
 * most list and count queries skip hidden rows. All methods go through the one database the helper
 * caches, so the transaction methods can group any of these writes into a single commit.
 */
package app.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.calvotix.cyderen.stubs.DateUtilsFields;

import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.Record;
import app.vocabulary.Review;
import app.vocabulary.StudyMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state of its own beyond what SQLiteOpenHelper keeps; each method fetches the database
 * through getWritableDatabase or getReadableDatabase when it needs it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "cyderen.DatabaseHelper";

    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run with the stored
     * version as oldVersion, so a new version needs both a matching case at the end of onUpgrade's
     * fall-through switch and the same change in onCreate.
     */
    private static final int VERSION = 10;

    private static final String DB_NAME = "cyderen";

    private static final String DICTIONARIES_TABLE_NAME = "dictionaries";

    /**
     * Column names of the dictionaries table. The packs table also has columns named _id and
     * googleDriveId, which is why getDictionaries prefixes those two with the table name in its
     * join.
     */
    private static final String DICTIONARY_ID = "_id",
            DICTIONARY_NAME = "name",
            DICTIONARY_DESCRIPTION = "description",
            DICTIONARY_GOOGLE_DRIVE_ID = "googleDriveId",
            DICTIONARY_ITERATION = "iteration",
            DICTIONARY_LEARNING_STATE = "state",
            DICTIONARY_LOCALE = "locale",
            DICTIONARY_IS_HIDDEN = "hidden",
            DICTIONARY_IS_GOOD = "gold",
            DICTIONARY_HASH = "hash";

    private static final String ENTRIES_TABLE_NAME = "entries";

    /**
     * Entries reuse the column names "state" and "hidden" from dictionaries.
     * ENTRY_CAN_USE ("canUse") defaults to 1, the value getEntries selects when canUse
     * is true.
     */
    private static final String ENTRY_ID = "_id",
            ENTRY_DICTIONARY_ID = "dictionaryId",
            ENTRY_WORD = "word",
            ENTRY_DEFINITION = "definition",
            ENTRY_TRANSCRIPTION = "transcription",
            ENTRY_LEARNING_STATE = "state",
            ENTRY_CORRECT_ANSWERS = "score",
            ENTRY_CAN_USE = "canUse",
            ENTRY_IS_HIDDEN = "hidden";

    private static final String USAGES_TABLE_NAME = "usages";

    /**
     * Each usage row belongs to one entry through entryId and holds an example text with its
     * translation; readUsage maps them to a Caption's title and text.
     */
    private static final String USAGE_ID = "_id",
            USAGE_ENTRY_ID = "entryId",
            USAGE_TEXT = "text",
            USAGE_TRANSLATION = "translation";

    private static final String PACKS_TABLE_NAME = "packs";

    /**
     * PACK_GD_ID is the join key against dictionaries.googleDriveId in getDictionaries and the
     * lookup key in getPackByGoogleDriveId.
     */
    private static final String PACK_ID = "_id",
            PACK_NAME = "packName",
            PACK_DESCRIPTION = "packDescription",
            PACK_GD_ID = "googleDriveId";

    private static final String STATISTICS_TABLE_NAME = "statistics";

    /**
     * STAT_DATE holds a period start in epoch milliseconds as computed by addLearnedToStatistics,
     * and lookups compare it exactly; STAT_LEARNED_ENTRIES is the running count for that period.
     */
    private static final String STAT_ID = "_id",
            STAT_DATE = "day",
            STAT_LEARNED_ENTRIES = "learnedEntries";

    /**
     * Passes a null cursor factory, so default cursors are used; SQLiteOpenHelper opens or creates
     * the file only on the first getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * Builds the whole schema in one pass, so a fresh install never runs onUpgrade; a column added
     * through onUpgrade has to be added here as well or new installs will lack it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " (" + DatabaseHelper.DICTIONARY_ID + " INTEGER PRIMARY KEY,"
                + DatabaseHelper.DICTIONARY_NAME + " TEXT NOT NULL,"
                + DatabaseHelper.DICTIONARY_DESCRIPTION + " TEXT,"
                + DatabaseHelper.DICTIONARY_GOOGLE_DRIVE_ID + " TEXT,"
                + DatabaseHelper.DICTIONARY_ITERATION + " INTEGER DEFAULT 0,"
                + DatabaseHelper.DICTIONARY_LEARNING_STATE + " TEXT NOT NULL,"
                + DatabaseHelper.DICTIONARY_LOCALE + " TEXT,"
                + DatabaseHelper.DICTIONARY_IS_HIDDEN + " INTEGER DEFAULT 0,"
                + DatabaseHelper.DICTIONARY_IS_GOOD + " INTEGER DEFAULT 0,"
                + DatabaseHelper.DICTIONARY_HASH + " INTEGER DEFAULT 0)";
        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);

        // Entries reference their dictionary with ON DELETE CASCADE; score starts at 0, canUse at
        // 1 and hidden at 0 when an insert leaves them out.
        sql = "CREATE TABLE " + DatabaseHelper.ENTRIES_TABLE_NAME + " (" + DatabaseHelper.ENTRY_ID + " INTEGER PRIMARY KEY,"
                + DatabaseHelper.ENTRY_DICTIONARY_ID + " INTEGER REFERENCES " + DatabaseHelper.DICTIONARIES_TABLE_NAME + "(" +
                DatabaseHelper.DICTIONARY_ID + ") ON DELETE CASCADE,"
                + DatabaseHelper.ENTRY_WORD + " TEXT NOT NULL,"
                + DatabaseHelper.ENTRY_DEFINITION + " TEXT NOT NULL,"
                + DatabaseHelper.ENTRY_TRANSCRIPTION + " TEXT,"
                + DatabaseHelper.ENTRY_LEARNING_STATE + " TEXT NOT NULL,"
                + DatabaseHelper.ENTRY_CORRECT_ANSWERS + " INTEGER DEFAULT 0,"
                + DatabaseHelper.ENTRY_CAN_USE + " INTEGER DEFAULT 1,"
                + DatabaseHelper.ENTRY_IS_HIDDEN + " INTEGER DEFAULT 0)";
        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);

        // Usages cascade from entries, so deleting a dictionary removes its entries and, through
        // them, their usages, once onOpen has enabled foreign keys.
        sql = "CREATE TABLE " + DatabaseHelper.USAGES_TABLE_NAME + " (" + DatabaseHelper.USAGE_ID + " INTEGER PRIMARY KEY,"
                + DatabaseHelper.USAGE_ENTRY_ID + " INTEGER REFERENCES " + DatabaseHelper.ENTRIES_TABLE_NAME + "(" +
                DatabaseHelper.ENTRY_ID + ") ON DELETE CASCADE,"
                + DatabaseHelper.USAGE_TEXT + " TEXT NOT NULL,"
                + DatabaseHelper.USAGE_TRANSLATION + " TEXT NOT NULL)";

        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);

        sql = "CREATE TABLE " + DatabaseHelper.PACKS_TABLE_NAME + " (" + DatabaseHelper.PACK_ID + " INTEGER PRIMARY KEY,"
                + DatabaseHelper.PACK_NAME + " TEXT NOT NULL,"
                + DatabaseHelper.PACK_DESCRIPTION + " TEXT,"
                + DatabaseHelper.PACK_GD_ID + " TEXT NOT NULL)";

        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);

        // day is declared INT, which SQLite gives integer affinity, so a 64-bit millisecond value
        // fits.
        sql = "CREATE TABLE " + DatabaseHelper.STATISTICS_TABLE_NAME + " (" + DatabaseHelper.STAT_ID + " INTEGER PRIMARY KEY,"
                + DatabaseHelper.STAT_DATE + " INT NOT NULL,"
                + DatabaseHelper.STAT_LEARNED_ENTRIES + " INTEGER DEFAULT 0)";

        Log.d(TAG, "onCreate: " + sql);
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        String sql = "PRAGMA foreign_keys=ON";

        Log.d(TAG, "onOpen: " + sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;
        Log.d(TAG, "onUpgrade: oldVersion = " + oldVersion);
        // oldVersion picks the first step and every later case runs after it by fall-through. For
        // example, oldVersion 7 creates packs, then statistics, then adds the hash column. A
        // database already at version 10 matches no case and is left as it is.
        switch (oldVersion) {
            // no breaks in switch!
            case 1:
                sql = "ALTER TABLE " + DatabaseHelper.ENTRIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.ENTRY_CORRECT_ANSWERS + " INTEGER DEFAULT 0";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 2:
                sql = "ALTER TABLE " + DatabaseHelper.ENTRIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.ENTRY_CAN_USE + " INTEGER DEFAULT 1";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);

                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_GOOGLE_DRIVE_ID + " TEXT";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);

                // On this path existing dictionaries get iteration 1, while onCreate gives new
                // tables a default of 0.
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_ITERATION + " INTEGER DEFAULT 1";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 3:
                // SQLite requires a non-null default when adding a NOT NULL column to an existing
                // table, so every row already present receives 'LEARNING'.
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_LEARNING_STATE + " TEXT NOT NULL DEFAULT 'LEARNING'";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 4:
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_LOCALE + " TEXT";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 5:
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_IS_HIDDEN + " INTEGER DEFAULT 0";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);

                sql = "ALTER TABLE " + DatabaseHelper.ENTRIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.ENTRY_IS_HIDDEN + " INTEGER DEFAULT 0";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 6:
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_IS_GOOD + " INTEGER DEFAULT 0";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 7:
                sql = "CREATE TABLE " + DatabaseHelper.PACKS_TABLE_NAME + " (" + DatabaseHelper.PACK_ID + " INTEGER PRIMARY KEY,"
                        + DatabaseHelper.PACK_NAME + " TEXT NOT NULL,"
                        + DatabaseHelper.PACK_DESCRIPTION + " TEXT,"
                        + DatabaseHelper.PACK_GD_ID + " TEXT NOT NULL)";

                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 8:
                sql = "CREATE TABLE " + DatabaseHelper.STATISTICS_TABLE_NAME + " (" + DatabaseHelper.STAT_ID + " INTEGER PRIMARY KEY,"
                        + DatabaseHelper.STAT_DATE + " INT NOT NULL,"
                        + DatabaseHelper.STAT_LEARNED_ENTRIES + " INTEGER DEFAULT 0)";

                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
            case 9:
                sql = "ALTER TABLE " + DatabaseHelper.DICTIONARIES_TABLE_NAME + " ADD COLUMN " + DatabaseHelper.DICTIONARY_HASH + " INTEGER DEFAULT 0";
                Log.d(TAG, "onUpgrade: " + sql);
                db.execSQL(sql);
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so both become SQL NULL; callers trim before
     * calling, so an all-space value like "   " also ends up NULL.
     */
    public static String emptyToNull(String str) {
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * name must be non-null because it is trimmed; a blank or null description is stored as NULL.
     * A new dictionary starts at iteration 0 in LEARNING mode and is visible. Returns the new row
     * id, or -1 when the insert fails.
     */
    public long createDictionary(String name, String description, String googleDriveId, Locale locale, boolean isGood) {
        Log.d(TAG, "createDictionary: " + name);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.DICTIONARY_NAME, name.trim());
        values.put(DatabaseHelper.DICTIONARY_DESCRIPTION, emptyToNull(description == null ? "" : description.trim()));
        values.put(DatabaseHelper.DICTIONARY_GOOGLE_DRIVE_ID, googleDriveId);
        values.put(DatabaseHelper.DICTIONARY_ITERATION, 0);
        values.put(DatabaseHelper.DICTIONARY_LEARNING_STATE, StudyMode.LEARNING.name());
        // Stored in Locale.toString form, e.g. new Locale("es", "ES") becomes "es_ES";
        // getDictionaries compares against this same string form.
        values.put(DatabaseHelper.DICTIONARY_LOCALE, (locale == null) ? null : locale.toString());
        values.put(DatabaseHelper.DICTIONARY_IS_GOOD, isGood ? 1 : 0);
        return db.insert(DatabaseHelper.DICTIONARIES_TABLE_NAME, null, values);
    }

    /**
     * googleDriveId goes into a NOT NULL column, so passing null makes the insert fail and return
     * -1; a blank description is stored as NULL.
     */
    public long createPack(String name, String description, String googleDriveId) {
        Log.d(TAG, "createPack: " + name);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.PACK_NAME, name.trim());
        values.put(DatabaseHelper.PACK_DESCRIPTION, emptyToNull(description == null ? "" : description.trim()));
        values.put(DatabaseHelper.PACK_GD_ID, googleDriveId);
        return db.insert(DatabaseHelper.PACKS_TABLE_NAME, null, values);
    }

    /**
     * word and definition must be non-null because they are trimmed. The transcription is trimmed,
     * passed through Entry.addBrackets, and stored as NULL if that yields an empty string. A new
     * entry starts with score 0 and canUse 1. With foreign keys on, an unknown dictionaryId makes
     * the insert fail and return -1.
     */
    public long createEntry(long dictionaryId, String word, String definition, String transcription,
                            LearningStage learningState) {
        Log.d(TAG, "createEntry: " + word);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.ENTRY_DICTIONARY_ID, dictionaryId);
        values.put(DatabaseHelper.ENTRY_WORD, word.trim());
        values.put(DatabaseHelper.ENTRY_DEFINITION, definition.trim());
        values.put(DatabaseHelper.ENTRY_TRANSCRIPTION, emptyToNull(Entry.addBrackets(transcription == null ? "" : transcription.trim())));
        values.put(DatabaseHelper.ENTRY_LEARNING_STATE, learningState.name());
        values.put(DatabaseHelper.ENTRY_CORRECT_ANSWERS, 0);
        values.put(DatabaseHelper.ENTRY_CAN_USE, 1);
        return db.insert(DatabaseHelper.ENTRIES_TABLE_NAME, null, values);
    }

    /**
     * usage and translation are both trimmed and must be non-null; returns the row id, or -1 when
     * the insert fails, e.g. when entryId names no entry.
     */
    public long createUsage(long entryId, String usage, String translation) {
        Log.d(TAG, "createUsage: " + usage);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.USAGE_ENTRY_ID, entryId);
        values.put(DatabaseHelper.USAGE_TEXT, usage.trim());
        values.put(DatabaseHelper.USAGE_TRANSLATION, translation.trim());
        return db.insert(DatabaseHelper.USAGES_TABLE_NAME, null, values);
    }

    /**
     * Writes name, description, iteration, mode, locale and hash, matched by dictionaryKey;
     * googleDriveId, hidden and gold keep their stored values. Returns the number of rows changed:
     * 1 for a matching key, 0 otherwise.
     */
    public int updateDictionary(Dictionary dictionary) {
        Log.d(TAG, "updateDictionary: " + dictionary.dictionaryKey);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.DICTIONARY_NAME, dictionary.name.trim());
        values.put(DatabaseHelper.DICTIONARY_DESCRIPTION, emptyToNull(dictionary.description == null ? "" : dictionary.description.trim()));
        values.put(DatabaseHelper.DICTIONARY_ITERATION, dictionary.iteration);
        values.put(DatabaseHelper.DICTIONARY_LEARNING_STATE, dictionary.mode.name());
        values.put(DatabaseHelper.DICTIONARY_LOCALE, (dictionary.locale == null) ? null : dictionary.locale.toString());
        values.put(DatabaseHelper.DICTIONARY_HASH, dictionary.hash);
        return db.update(DatabaseHelper.DICTIONARIES_TABLE_NAME, values, DatabaseHelper.DICTIONARY_ID + "=?",
                new String[]{String.valueOf(dictionary.dictionaryKey)});
    }

    /**
     * Don't updates entry's usages!
     */
    public int updateEntry(Entry entry) {
        // dictionaryId and the hidden column are left untouched. entry.canUse goes to the "canUse"
        // column.
        Log.d(TAG, "updateEntry: " + entry.entryId);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.ENTRY_WORD, entry.word.trim());
        values.put(DatabaseHelper.ENTRY_DEFINITION, entry.definition.trim());
        values.put(DatabaseHelper.ENTRY_TRANSCRIPTION, emptyToNull(Entry.addBrackets(entry.getTranscription() == null ? "" : entry.getTranscription().trim())));
        values.put(DatabaseHelper.ENTRY_LEARNING_STATE, entry.stage.name());
        values.put(DatabaseHelper.ENTRY_CORRECT_ANSWERS, entry.correctCount);
        values.put(DatabaseHelper.ENTRY_CAN_USE, entry.canUse ? 1 : 0);
        // Returns 1 when entryId matches a row and 0 otherwise.
        return db.update(DatabaseHelper.ENTRIES_TABLE_NAME, values, DatabaseHelper.ENTRY_ID + "=?",
                new String[]{String.valueOf(entry.entryId)});
    }

    /**
     * Boolean true is bound as 1, which removes the dictionary from getDictionaries results. Its
     * entries keep their own hidden flag and are still counted by countEntries. Returns the number
     * of rows changed.
     */
    public int hideDictionary(long dictionaryId) {
        Log.d(TAG, "hideDictionary: " + dictionaryId);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.DICTIONARY_IS_HIDDEN, true);
        return db.update(DatabaseHelper.DICTIONARIES_TABLE_NAME, values, DatabaseHelper.DICTIONARY_ID + "=?",
                new String[]{String.valueOf(dictionaryId)});
    }

    /**
     * Writes 0 to hidden, so the dictionary appears in getDictionaries results again.
     */
    public int showDictionary(long dictionaryId) {
        Log.d(TAG, "showDictionary: " + dictionaryId);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.DICTIONARY_IS_HIDDEN, false);
        return db.update(DatabaseHelper.DICTIONARIES_TABLE_NAME, values, DatabaseHelper.DICTIONARY_ID + "=?",
                new String[]{String.valueOf(dictionaryId)});
    }

    public Cursor getAllDictionaries() {
        // With no locale there is no locale filter, so every visible dictionary is listed.
        return this.getDictionaries(null);
    }

    public Cursor getDictionaries(Locale locale) {
        // Produces one row per visible dictionary, with the pack's name and description taken from
        // the left join (NULL when no pack has that Google Drive id) and two counted columns.
        // totalEntries counts non-hidden entries; learnedEntries counts those that are also in
        // LEARNED stage. For example, a dictionary with 10 entries, 2 of them hidden and 3 of the
        // rest learned, yields 8 and 3.
        String sql = "SELECT " +
                DICTIONARIES_TABLE_NAME + "." + DICTIONARY_ID + ", " +
                DICTIONARY_NAME + ", " +
                DICTIONARY_DESCRIPTION + ", " +
                DICTIONARIES_TABLE_NAME + "." + DICTIONARY_GOOGLE_DRIVE_ID + ", " +
                DICTIONARY_ITERATION + ", " +
                DICTIONARY_LEARNING_STATE + ", " +
                DICTIONARY_LOCALE + ", " +
                DICTIONARY_IS_HIDDEN + ", " +
                DICTIONARY_IS_GOOD + ", " +
                DICTIONARY_HASH + ", " +
                PACK_NAME + ", " +
                PACK_DESCRIPTION + ", " +
                "(SELECT COUNT(1) FROM " + ENTRIES_TABLE_NAME + " WHERE " + ENTRY_DICTIONARY_ID + " = " + DICTIONARIES_TABLE_NAME + "." + DICTIONARY_ID + " AND " + ENTRY_IS_HIDDEN + "=0) totalEntries, " +
                "(SELECT COUNT(1) FROM " + ENTRIES_TABLE_NAME + " WHERE " + ENTRY_DICTIONARY_ID + " = " + DICTIONARIES_TABLE_NAME + "." + DICTIONARY_ID + " AND " + ENTRY_IS_HIDDEN + "=0 AND " + ENTRY_LEARNING_STATE + " = '" + LearningStage.LEARNED.name() + "') learnedEntries FROM " + DICTIONARIES_TABLE_NAME + " LEFT JOIN " +
                PACKS_TABLE_NAME + " ON " + DICTIONARIES_TABLE_NAME + "." + DICTIONARY_GOOGLE_DRIVE_ID +
                " = " + PACKS_TABLE_NAME + "." + PACK_GD_ID + " WHERE " + DICTIONARY_IS_HIDDEN + " = 0";
        // Keeps dictionaries whose locale string is equal to this one, plus those with no locale.
        // Equality is exact, so "en_US" does not match a stored "en".
        if(locale != null) {
            sql += " AND (" + DICTIONARY_LOCALE + " = '" + locale.toString() + "' OR " + DICTIONARY_LOCALE + " IS NULL)";
        }
        Log.d(TAG, "getDictionaries: " + sql);
        // The caller owns the returned cursor and has to close it.
        return this.getReadableDatabase().rawQuery(sql, null);
    }

    public Dictionary getDictionary(long key) {
        // _id is the primary key, so at most one row comes back. The loop keeps the last row read,
        // and the method returns null when no dictionary has that key, whether hidden or not.
        String sql = "SELECT * FROM " + DICTIONARIES_TABLE_NAME + " WHERE " + DICTIONARY_ID + "=?";
        Log.d(TAG, "getDictionary: " + sql + ", " + String.valueOf(key));
        SQLiteDatabase readableDatabase = this.getReadableDatabase();
        Cursor c = readableDatabase.rawQuery(sql, new String[]{String.valueOf(key)});
        Dictionary d = null;
        while (c.moveToNext()) {
            d = readDictionary(c);
        }
        c.close();
        return d;
    }

    public Dictionary readDictionary(Cursor cursor) {
        // Looks columns up by name, so it works on any cursor that carries these columns. The
        // hidden column is not read. StudyMode.valueOf throws IllegalArgumentException when the
        // stored state is not a constant name. The gold column sets active, and any value above 0
        // counts as true.
        Dictionary dictionary = new Dictionary();
        dictionary.dictionaryKey = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_ID));
        dictionary.name = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_NAME));
        dictionary.description = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_DESCRIPTION));
        dictionary.googleDriveId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_GOOGLE_DRIVE_ID));
        dictionary.iteration = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_ITERATION));
        dictionary.mode = StudyMode.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_LEARNING_STATE)));
        dictionary.locale = LocaleUtils.parseLocale(cursor.getString(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_LOCALE)));
        dictionary.active = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_IS_GOOD)) > 0;
        dictionary.hash = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.DICTIONARY_HASH));
        return dictionary;
    }

    public Cursor getAllEntries(long dictionaryId) {
        // Returns every non-hidden entry of the dictionary; there is no ORDER BY, so row order is
        // whatever SQLite yields.
        return this.getEntries(dictionaryId, null, null, null, null, null, null, null);
    }

    public Cursor getEntriesByState(long dictionaryId, LearningStage state) {
        return this.getEntries(dictionaryId, state, null, null, null, null, null, null);
    }

    /**
     * Only canUse == true adds a filter; false or null both return usable and unusable entries
     * alike.
     */
    public Cursor getUsableEntries(long dictionaryId, LearningStage state, Boolean canUse) {
        return this.getEntries(dictionaryId, state, null, null, canUse, null, null, null);
    }

    /**
     * With randomOrder true the rows come in ORDER BY RANDOM(), so a limit of 5 returns a random
     * sample of up to five entries.
     */
    public Cursor getRandomEntries(long dictionaryId, LearningStage state, Long limit, Boolean randomOrder) {
        return this.getEntries(dictionaryId, state, limit, null, null, null, randomOrder, null);
    }

    public Cursor getEntries(long dictionaryId, LearningStage state, Long limit, String filter, Boolean canUse, Boolean sorted, Boolean randomOrder, Locale locale) {
        // Builds one SELECT over the dictionary's non-hidden entries, and each non-null argument
        // adds a clause. sorted takes precedence over randomOrder, and the limit applies after
        // ordering. The caller closes the cursor.
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT *");
        List<String> articles = null;
        if(sorted != null && sorted) {
            // setLocale decides how the LOCALIZED collation used in ORDER BY compares text.
            // Articles are looked up only when a locale is given, so with a null locale only the
            // inverted marks are stripped.
            if(locale != null) {
                db.setLocale(locale);
                articles = LocaleUtils.getArticles(locale);
            }
            // sort key without leading articles and Spanish inverted marks
            sb.append(", CASE ");
            // SQLite's LIKE(X, Y) tests Y LIKE X, so each WHEN checks whether the word starts with
            // the article, ignoring ASCII case. SUBSTR is 1-based, so article.length() + 1 starts
            // just after it: a four-character article such as "the " turns "the cat" into "cat".
            // The first matching WHEN wins, so list order matters.
            if(articles != null && articles.size() > 0) {
                for (String article : articles) {
                    sb.append("WHEN LIKE('")
                            .append(article.replace("'", "''"))
                            .append("%', ")
                            .append(ENTRY_WORD)
                            .append(") THEN SUBSTR(")
                            .append(ENTRY_WORD)
                            .append(", ")
                            .append(article.length() + 1)
                            .append(") ");
                }
            }
            // Drops a single leading ¿ or ¡, so "¿qué?" sorts as "qué?"; a word with neither mark
            // sorts as stored.
            sb.append("WHEN LIKE('¿%', ")
                    .append(ENTRY_WORD)
                    .append(") THEN SUBSTR(")
                    .append(ENTRY_WORD)
                    .append(", 2) ")
                    .append("WHEN LIKE('¡%', ")
                    .append(ENTRY_WORD)
                    .append(") THEN SUBSTR(")
                    .append(ENTRY_WORD)
                    .append(", 2) ")
                    .append("ELSE ")
                    .append(ENTRY_WORD)
                    .append(" END trimmedWord");
        }
        // dictionaryId is a long and is appended into the SQL directly, without a bind argument.
        sb.append(" FROM ").append(DatabaseHelper.ENTRIES_TABLE_NAME)
                .append(" WHERE ").append(DatabaseHelper.ENTRY_DICTIONARY_ID).append("=").append(dictionaryId)
                .append(" AND ").append(DatabaseHelper.ENTRY_IS_HIDDEN).append("=0");
        // The stage's enum name is compared as a quoted literal, the same form createEntry and
        // updateEntry store.
        if (state != null) {
            sb.append(" AND ").append(DatabaseHelper.ENTRY_LEARNING_STATE).append("=\'").append(state.name()).append("\'");
        }
        if(!TextUtils.isEmpty(filter)) {
            // In the word match, \, % and _ are escaped with a backslash so they match literally;
            // the filter 50% finds only the text "50%". Quotes are doubled in both literals.
            sb.append(" AND (").append(DatabaseHelper.ENTRY_WORD).append(" LIKE \'%")
                    .append(filter.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''"))
                    .append("%\' ESCAPE '\\' OR ")
                    .append(DatabaseHelper.ENTRY_DEFINITION)
                    .append(" like \'%")
                    .append(filter.replace("'", "''"))
                    .append("%\')");
        }
        // false and null are treated alike here; only true restricts the result to entries with
        // canUse equal to 1.
        if(canUse != null && canUse) {
            sb.append(" AND ")
                    .append(DatabaseHelper.ENTRY_CAN_USE)
                    .append("=").append(1);
        }

        // trimmedWord exists only when sorted is true, because the CASE column above is added only
        // then.
        if(sorted != null && sorted) {
            sb.append(" ORDER BY trimmedWord COLLATE LOCALIZED");
        } else if(randomOrder != null && randomOrder) {
            sb.append(" ORDER BY RANDOM()");
        }
        // A limit without an ordering returns whichever matching rows SQLite produces first.
        if (limit != null) {
            sb.append(" LIMIT ").append(limit);
        }
        Log.d(TAG, "getEntries: " + sb);
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    public Cursor getAllUsages(long entryId) {
        // Returns every usage of the entry, without a limit.
        return this.getUsages(entryId, null);
    }

    public Cursor getUsages(long entryId, Long limit) {
        // Usages have no hidden column, so all usages of the entry are returned, up to the limit
        // when one is given; the caller closes the cursor.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(DatabaseHelper.USAGES_TABLE_NAME)
                .append(" WHERE ").append(DatabaseHelper.USAGE_ENTRY_ID).append("=").append(entryId);
        if (limit != null) {
            sb.append(" LIMIT ").append(limit);
        }
        Log.d(TAG, "getUsages: " + sb.toString());
        Cursor cursor = this.getReadableDatabase().rawQuery(sb.toString(), null);
        return cursor;
    }

    public Entry getEntry(long entryKey) {
        // Looks the entry up by id with no hidden filter, so a hidden entry is still returned; the
        // result is null when no row matches.
        String sql = "SELECT * FROM " + DatabaseHelper.ENTRIES_TABLE_NAME + " WHERE " + ENTRY_ID + "=?";
        Log.d(TAG, "getEntry: " + sql);
        String[] args = {String.valueOf(entryKey)};
        Cursor c = this.getReadableDatabase().rawQuery(sql, args);
        Entry entry = null;
        while (c.moveToNext()) {
            entry = readEntry(c);
        }
        c.close();
        return entry;
    }

    public Entry readEntry(Cursor cursor) {
        // LearningStage.valueOf throws IllegalArgumentException for an unknown stored stage name.
        // The transcription goes through setTranscription as stored, and the hidden column is not
        // read.
        Entry entry = new Entry();
        entry.entryId = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.ENTRY_ID));
        entry.dictionaryId = cursor.getLong(cursor.getColumnIndex(DatabaseHelper.ENTRY_DICTIONARY_ID));
        entry.word = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ENTRY_WORD));
        entry.definition = cursor.getString(cursor.getColumnIndex(DatabaseHelper.ENTRY_DEFINITION));
        entry.setTranscription(cursor.getString(cursor.getColumnIndex(DatabaseHelper.ENTRY_TRANSCRIPTION)));
        entry.stage = LearningStage.valueOf(cursor.getString(cursor.getColumnIndex(DatabaseHelper.ENTRY_LEARNING_STATE)));
        entry.correctCount = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ENTRY_CORRECT_ANSWERS));
        // Mirrors updateEntry, so canUse is true only for the value 1.
        entry.canUse = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.ENTRY_CAN_USE)) == 1;
        return entry;
    }

    public long countEntries(long dictionaryId) {
        // Counts the non-hidden entries of the dictionary, the same figure getDictionaries reports
        // as totalEntries.
        Log.d(TAG, "countEntries: " + dictionaryId);
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), DatabaseHelper.ENTRIES_TABLE_NAME,
                ENTRY_DICTIONARY_ID + "=? AND " + ENTRY_IS_HIDDEN + "=0", new String[]{String.valueOf(dictionaryId)});
    }

    public long countEntriesByState(long dictionaryId, LearningStage state) {
        // state must be non-null, since its name is used both in the log line and as a bind
        // argument.
        Log.d(TAG, "countEntries: " + dictionaryId + " (" + state.name() + ")");
        return DatabaseUtils.queryNumEntries(getWritableDatabase(), DatabaseHelper.ENTRIES_TABLE_NAME,
                ENTRY_LEARNING_STATE + "=? AND " + ENTRY_DICTIONARY_ID + "=? AND " + ENTRY_IS_HIDDEN + "=0",
                new String[]{state.name(), String.valueOf(dictionaryId)});
    }

    /**
     * The required order is beginTransaction, the writes, markTransactionSuccessful, then
     * endTransaction, usually in a finally block. The helper's create and update methods use the
     * same cached database, so calls made in between join this transaction.
     */
    public void beginTransaction() {
        Log.d(TAG, "beginTransaction");
        getWritableDatabase().beginTransaction();
    }

    public void markTransactionSuccessful() {
        Log.d(TAG, "setTransactionSuccessful");
        getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * If markTransactionSuccessful was not called first, the database rolls back every write made
     * since beginTransaction.
     */
    public void endTransaction() {
        Log.d(TAG, "endTransaction");
        getWritableDatabase().endTransaction();
    }

    /**
     * definition must not be null, because Android rejects null bind arguments. A null word or
     * transcription means that column is not compared. Values are compared as given, while
     * createEntry stores them trimmed, so untrimmed input does not match.
     */
    public List<Entry> findExactEntries(long dictionaryId, String word, String definition, String transcription) {
        // dictionaryId and definition are always compared; word and transcription are added below
        // only when non-null.
        String sql = "SELECT * FROM " +
                ENTRIES_TABLE_NAME +
                " WHERE " + ENTRY_DICTIONARY_ID + "=?" +
                " AND " + ENTRY_DEFINITION + "=?";
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(dictionaryId));
        args.add(definition);
        if(word != null) {
            sql = sql + " AND " + ENTRY_WORD + "=?";
            args.add(word);
        }
        if(transcription != null) {
            sql = sql + " AND " + ENTRY_TRANSCRIPTION + "=?";
            // The transcription is wrapped by addBrackets as createEntry does before storing, so
            // it is compared in the stored form, apart from trimming.
            args.add(Entry.addBrackets(transcription));
        }

        // Hidden entries are excluded; "hidden" is the same column ENTRY_IS_HIDDEN names.
        sql = sql + " AND hidden=0";

        Log.d(TAG, "findExactEntries: " + sql);
        List<Entry> result = new ArrayList<Entry>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[]{}));
        while(cursor.moveToNext()) {
            Entry entry = readEntry(cursor);
            result.add(entry);
        }
        cursor.close();

        // Empty when nothing matches; it can hold several entries when identical rows exist.
        return result;
    }

    public Record getPackByGoogleDriveId(String googleDriveId) {
        // Returns a new Record whenever a pack row matches and null otherwise; the Record carries
        // none of the column values. String.valueOf turns a null id into the text "null", which is
        // then what gets looked up.
        String sql = "SELECT * FROM " + DatabaseHelper.PACKS_TABLE_NAME + " WHERE " + PACK_GD_ID + "=?";
        Log.d(TAG, "getPackByGoogleDriveId: " + sql + ", " + googleDriveId);
        String[] args = {String.valueOf(googleDriveId)};
        Cursor c = this.getReadableDatabase().rawQuery(sql, args);
        Record record = null;
        if (c.moveToNext()) {
            record = new Record();
            // the pack columns are read but not kept
            c.getLong(c.getColumnIndex(DatabaseHelper.PACK_ID));
            c.getString(c.getColumnIndex(DatabaseHelper.PACK_NAME));
            c.getString(c.getColumnIndex(DatabaseHelper.PACK_DESCRIPTION));
            c.getString(c.getColumnIndex(DatabaseHelper.PACK_GD_ID));
        }
        c.close();
        return record;
    }

    public Caption readUsage(Cursor cursor) {
        Caption usage = new Caption();
        // Both id columns are read and discarded; only text and translation reach the Caption.
        cursor.getLong(cursor.getColumnIndex(DatabaseHelper.USAGE_ID));
        cursor.getLong(cursor.getColumnIndex(DatabaseHelper.USAGE_ENTRY_ID));
        usage.title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.USAGE_TEXT));
        usage.text = cursor.getString(cursor.getColumnIndex(DatabaseHelper.USAGE_TRANSLATION));
        return usage;
    }

    public Review getStatisticsByDate(Date date) {
        // The stored day must equal date's epoch milliseconds exactly, so only a Date equal to a
        // stored period start matches; addLearnedToStatistics passes the start it computed. The
        // row id goes to entryId, day to reviewDate and the learned count to intervalDays.
        // addLearnedToStatistics depends on this mapping when it writes the row back. Only the
        // first matching row is read.
        String sql = "SELECT * FROM " + DatabaseHelper.STATISTICS_TABLE_NAME + " WHERE " + STAT_DATE + "=?";
        Log.d(TAG, "getStatisticsByDate: " + sql + ", " + date);
        String[] args = {String.valueOf(date.getTime())};
        Cursor c = this.getReadableDatabase().rawQuery(sql, args);
        Review review = null;
        if (c.moveToNext()) {
            review = new Review();
            review.entryId = c.getLong(c.getColumnIndex(DatabaseHelper.STAT_ID));
            review.reviewDate = new Date(c.getLong(c.getColumnIndex(DatabaseHelper.STAT_DATE)));
            review.intervalDays = c.getLong(c.getColumnIndex(DatabaseHelper.STAT_LEARNED_ENTRIES));
        }
        c.close();
        return review;
    }

    /**
     * The statistics row with the most learned entries on or after the given date, or null.
     */
    public Review getMaxStatistics(Date date) {
        // Selects only the day of the row with the highest count on or after date, then rereads
        // that full row through getStatisticsByDate. For rows (A, 4) and (B, 9) it returns B's
        // row. Among equal counts, the query does not fix which row wins.
        String sql = "SELECT " + STAT_DATE + " FROM " + DatabaseHelper.STATISTICS_TABLE_NAME + " WHERE " + STAT_DATE + ">=? ORDER BY " + STAT_LEARNED_ENTRIES + " DESC LIMIT 1";
        Log.d(TAG, "getMaxStatistics: " + sql + ", " + date);
        Cursor c = this.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(date.getTime())});
        Date day = c.moveToNext() ? new Date(c.getLong(0)) : null;
        c.close();
        return day == null ? null : getStatisticsByDate(day);
    }

    /**
     * Truncates the current time to the start of the day and adds the given
     * count to that day's statistics row, creating the row if needed.
     */
    public void addLearnedToStatistics(int learnedToAdd) {
        // Throws ArithmeticException before any write when the calendar year is above the bound
        // checked below.
        Date when = new Date();
        Calendar reportTo = Calendar.getInstance();
        reportTo.setTime(when);
        if(reportTo.get(Calendar.YEAR)>280000000) {
            throw new ArithmeticException("Calendar value too large for accurate calculations");
        }
        Date thisPeriodStart = reportTo.getTime();
        // Subtracts milliseconds, seconds × 1000 and minutes × 60000 from the current instant,
        // e.g. 14:37:25.300 becomes 14:00:00.000. The long literals keep the products in long
        // arithmetic. getTime returned a new Date, so reportTo itself changes only through
        // setTime.
        thisPeriodStart.setTime(thisPeriodStart.getTime()
                -reportTo.get(Calendar.MILLISECOND)
                -(1000L*reportTo.get(Calendar.SECOND))
                -(60000L*reportTo.get(Calendar.MINUTE)));
        // When the current instant already falls on that boundary the calendar holds it already;
        // otherwise the calendar is moved to the truncated time.
        if(!when.equals(thisPeriodStart)) {
            when = thisPeriodStart;
            reportTo.setTime(when);
        }

        // added records whether a row was stored; the outer loop stops on it, and the check after
        // the loop throws when it stays false.
        boolean added = false;
        // Each row's first element is a Calendar field. A row without Calendar.DATE resets that
        // field to its actual minimum, and the walk goes on. The first row containing Calendar.DATE
        // writes the statistics and ends the walk, so that row's own field is not reset.
        for (int[] fields : DateUtilsFields.FIELDS) {
            for (int field : fields) {
                if(field == Calendar.DATE) {
                    // Read after earlier rows have reset their fields, so this instant is the key
                    // for the period. The same period has to give the same millisecond value on
                    // each call, or a second row would be inserted for it.
                    thisPeriodStart = reportTo.getTime();
                    Review statistics = getStatisticsByDate(thisPeriodStart);
                    if(statistics == null) {
                        Log.d(TAG, "createStatistics: " + thisPeriodStart);
                        SQLiteDatabase db = this.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(DatabaseHelper.STAT_DATE, thisPeriodStart.getTime());
                        values.put(DatabaseHelper.STAT_LEARNED_ENTRIES, (long) learnedToAdd);
                        db.insert(DatabaseHelper.STATISTICS_TABLE_NAME, null, values);
                    } else {
                        // Adds to the loaded count and writes the day back unchanged, matching the
                        // row by its id, which getStatisticsByDate placed in entryId.
                        statistics.intervalDays += learnedToAdd;
                        Log.d(TAG, "updateStatistics: " + statistics.entryId);
                        SQLiteDatabase db = this.getWritableDatabase();
                        ContentValues values = new ContentValues();
                        values.put(DatabaseHelper.STAT_DATE, statistics.reviewDate.getTime());
                        values.put(DatabaseHelper.STAT_LEARNED_ENTRIES, statistics.intervalDays);
                        db.update(DatabaseHelper.STATISTICS_TABLE_NAME, values, DatabaseHelper.STAT_ID + "=?",
                                new String[]{String.valueOf(statistics.entryId)});
                    }
                    added = true;
                    break;
                }
            }
            if(added)
                break;
            // offset is the field's current value minus its actual minimum, and the set moves the
            // field to that minimum: a value of 14 with minimum 0 becomes 0, and a day-of-month of
            // 17 with minimum 1 has offset 16 and becomes 1. Later rows see the calendar after the
            // earlier resets.
            int minimum = reportTo.getActualMinimum(fields[0]);
            int offset = reportTo.get(fields[0])-minimum;
            if(offset!=0)
                reportTo.set(fields[0], reportTo.get(fields[0])-offset);
        }
        // Reached only when no row held Calendar.DATE. By then every listed field has been reset,
        // but nothing was stored.
        if(added == false) {
            // Calendar.DATE is concatenated as an int, so the message shows the field's number
            // rather than a name.
            throw new IllegalArgumentException("The field " + Calendar.DATE + " is not supported");
        }
    }
}
