/*
 * Robolectric tests of DatabaseHelper on the application's database. They cover entry round-trips,
 * filtering and search, locale-aware sorting, dictionary listing with entry counts, daily learned
 * statistics, and the upgrade of a hand-built version 1 schema. Each test creates its own rows and
 * reads them back through cursors, usually as word lists. The exact counts asserted assume no
 * other rows exist when a test begins.
 */
package app.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.StudyMode;
import com.calvotix.cyderen.AppTestSupport;
import com.calvotix.cyderen.CyderenApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest extends AppTestSupport {

    private DatabaseHelper db;

    @Before
    public void useAppDatabase() {
        db = CyderenApplication.database;
    }

    /** The word column of every row, in cursor order; closes the cursor. */
    private static List<String> words(Cursor c) {
        List<String> result = new ArrayList<String>();
        while (c.moveToNext()) result.add(c.getString(c.getColumnIndex("word")));
        c.close();
        return result;
    }

    /** Hides an entry as the entry menu's delete does. */
    private void hideEntry(long id) {
        ContentValues values = new ContentValues();
        values.put("hidden", Boolean.TRUE);
        // Writes the table directly, bypassing DatabaseHelper, and matches the row by _id.
        db.getWritableDatabase().update("entries", values, "_id=?", new String[]{String.valueOf(id)});
    }

    @Test
    public void entryKeepsDefinitionAndTranscriptionThroughReadAndUpdate() {
        long d = db.createDictionary("Animals", null, null, Locale.ENGLISH, false);
        // Cyrillic and IPA text check that non-ASCII values survive storage unchanged.
        long id = db.createEntry(d, "cat", "кошка", "kæt", LearningStage.WAITING);
        Entry entry = db.getEntry(id);
        assertEquals("кошка", entry.definition);
        assertEquals("kæt", entry.getTranscription());

        // updateEntry reports one affected row, and reading the entry again shows the unchanged
        // fields were written back as they were.
        assertEquals(1, db.updateEntry(entry));
        entry = db.getEntry(id);
        assertEquals("cat", entry.word);
        assertEquals("кошка", entry.definition);
        assertEquals("kæt", entry.getTranscription());
    }

    @Test
    public void getEntriesFiltersByHiddenStateTextCanUseAndLimit() {
        long d = db.createDictionary("Mixed", null, null, null, false);
        db.createEntry(d, "cat", "кошка", null, LearningStage.WAITING);
        long dog = db.createEntry(d, "dog", "собака", null, LearningStage.LEARNED);
        db.createEntry(d, "50%", "half", null, LearningStage.WAITING);
        db.createEntry(d, "500", "five hundred", null, LearningStage.WAITING);
        db.createEntry(d, "a_b", "x", null, LearningStage.WAITING);
        db.createEntry(d, "axb", "y", null, LearningStage.WAITING);
        db.createEntry(d, "it's", "это", null, LearningStage.WAITING);
        long hidden = db.createEntry(d, "cats", "кошки", null, LearningStage.LEARNED);
        hideEntry(hidden);

        // Eight entries were created and cats is hidden, which leaves 7.
        assertEquals(7, words(db.getAllEntries(d)).size());
        assertEquals(Arrays.asList("dog"), words(db.getEntriesByState(d, LearningStage.LEARNED)));
        // "ca" finds cat but not the hidden cats, so search also skips hidden rows.
        assertEquals(Arrays.asList("cat"), words(db.getEntries(d, null, null, "ca", null, null, null, null)));
        assertEquals(Arrays.asList("dog"), words(db.getEntries(d, null, null, "соба", null, null, null, null)));
        // "50%" and "a_b" match only themselves, not 500 or axb, so % and _ in the search text are
        // taken literally, not as wildcards.
        assertEquals(Arrays.asList("50%"), words(db.getEntries(d, null, null, "50%", null, null, null, null)));
        assertEquals(Arrays.asList("a_b"), words(db.getEntries(d, null, null, "a_b", null, null, null, null)));
        // An apostrophe in the search text must not break the query.
        assertEquals(Arrays.asList("it's"), words(db.getEntries(d, null, null, "it's", null, null, null, null)));

        // the app marks an entry as not usable in exercises by saving it with canUse = false
        Entry entry = db.getEntry(dog);
        entry.canUse = false;
        db.updateEntry(entry);
        // With the flag true, dog drops out: 7 visible minus dog gives 6. With false, all 7 come
        // back.
        List<String> usable = words(db.getUsableEntries(d, null, true));
        assertEquals(6, usable.size());
        assertTrue(!usable.contains("dog"));
        assertEquals(7, words(db.getUsableEntries(d, null, false)).size());

        // The limit of 2 caps the random pick.
        assertEquals(2, words(db.getRandomEntries(d, null, 2L, true)).size());
    }

    @Test
    public void sortedEntriesIgnoreArticlesAndInvertedMarks() {
        long d = db.createDictionary("Español", null, null, LocaleUtils.SPANISH, false);
        // Sort keys drop a leading article and the ¿, so the expected order is that of agua,
        // árbol, beber, casa, dónde, nudo, ñandú, perro, with ñ after n.
        for (String word : new String[]{"el perro", "la casa", "¿dónde?", "beber", "ñandú", "nudo", "árbol", "agua"}) {
            db.createEntry(d, word, "x", null, LearningStage.WAITING);
        }
        // "árbol" after "agua" needs the localized collation (byte order puts it last)
        assertEquals(Arrays.asList("agua", "árbol", "beber", "la casa", "¿dónde?", "nudo", "ñandú", "el perro"),
                words(db.getEntries(d, null, null, null, null, true, null, LocaleUtils.SPANISH)));
    }

    @Test
    public void getDictionariesSkipsHiddenRowsAndCountsVisibleEntries() {
        // Spanish shares its googleDriveId gd1 with the pack created below, which is where its
        // packName comes from.
        long es = db.createDictionary("Spanish", null, "gd1", LocaleUtils.SPANISH, false);
        long any = db.createDictionary("Any", null, null, null, false);
        db.createDictionary("French", null, null, Locale.FRENCH, false);
        db.hideDictionary(db.createDictionary("Gone", null, null, LocaleUtils.SPANISH, false));
        db.createPack("Pack", "pack description", "gd1");
        db.createEntry(es, "uno", "one", null, LearningStage.LEARNED);
        db.createEntry(es, "dos", "two", null, LearningStage.WAITING);
        hideEntry(db.createEntry(es, "tres", "three", null, LearningStage.LEARNED));

        // Four dictionaries were created and one hidden, so the count is 3; the pack adds nothing
        // to it.
        assertEquals(3, db.getAllDictionaries().getCount());
        // Asking for Spanish returns es and the locale-less Any, but neither French nor the hidden
        // Gone.
        Cursor c = db.getDictionaries(LocaleUtils.SPANISH);
        List<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            ids.add(id);
            if (id == es) {
                assertEquals("Pack", c.getString(c.getColumnIndex("packName")));
                // tres is hidden, so es counts 2 entries, of which 1 (uno) is learned.
                assertEquals(2, c.getInt(c.getColumnIndex("totalEntries")));
                assertEquals(1, c.getInt(c.getColumnIndex("learnedEntries")));
            }
        }
        c.close();
        assertEquals(Arrays.asList(es, any), ids);
    }

    @Test
    public void learnedCountsAddUpPerDayAndMaxLooksFromADate() {
        Date today = today();
        Calendar midnight = Calendar.getInstance();
        midnight.setTime(today);
        // Midnight three days before today.
        midnight.add(Calendar.DATE, -3);
        Date earlier = midnight.getTime();

        // Two calls on the same day add into one row, so 2 + 3 gives 5, which is read back through
        // intervalDays.
        db.addLearnedToStatistics(2);
        db.addLearnedToStatistics(3);
        SQLiteDatabase sql = db.getWritableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(sql, "statistics"));
        assertEquals(5, db.getStatisticsByDate(today).intervalDays);

        ContentValues older = new ContentValues();
        older.put("day", earlier.getTime());
        older.put("learnedEntries", 9);
        sql.insert("statistics", null, older);
        // Only days on or after the given date count. From today only the 5 is seen, together with
        // today's date. From three days back the 9 is the maximum. From two days ahead no row
        // qualifies, so the result is null.
        assertEquals(5, db.getMaxStatistics(today).intervalDays);
        assertEquals(today, db.getMaxStatistics(today).reviewDate);
        assertEquals(9, db.getMaxStatistics(earlier).intervalDays);
        assertNull(db.getMaxStatistics(new Date(today.getTime() + 86400000L * 2)));
    }

    @Test
    public void versionOneDatabaseIsUpgradedToTheCurrentSchema() {
        Context context = RuntimeEnvironment.getApplication();
        // The shared helper is closed before its file is deleted and rebuilt by hand.
        db.close();
        context.deleteDatabase("cyderen");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cyderen"), null);
        old.execSQL("CREATE TABLE dictionaries (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, description TEXT)");
        old.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY, dictionaryId INTEGER REFERENCES dictionaries(_id) ON DELETE CASCADE,"
                + " word TEXT NOT NULL, definition TEXT NOT NULL, transcription TEXT, state TEXT NOT NULL)");
        old.execSQL("CREATE TABLE usages (_id INTEGER PRIMARY KEY, entryId INTEGER REFERENCES entries(_id) ON DELETE CASCADE,"
                + " text TEXT NOT NULL, translation TEXT NOT NULL)");
        old.execSQL("INSERT INTO dictionaries VALUES (1, 'Old', 'kept')");
        // The transcription is stored with brackets, and after the upgrade getTranscription
        // returns it without them.
        old.execSQL("INSERT INTO entries VALUES (1, 1, 'cat', 'кошка', '[kæt]', 'LEARNED')");
        // Version 1 makes opening the file through DatabaseHelper upgrade it to the current
        // schema.
        old.setVersion(1);
        old.close();

        DatabaseHelper upgraded = new DatabaseHelper(context);
        // The upgrade gives the old dictionary the LEARNING mode.
        assertEquals(StudyMode.LEARNING, upgraded.getDictionary(1).mode);
        Entry entry = upgraded.getEntry(1);
        assertEquals("кошка", entry.definition);
        assertEquals("kæt", entry.getTranscription());
        assertEquals(1, words(upgraded.getAllEntries(1)).size());
        Cursor c = upgraded.getAllDictionaries();
        assertTrue(c.moveToFirst());
        // The old LEARNED state is counted as learned after the upgrade.
        assertEquals(1, c.getInt(c.getColumnIndex("learnedEntries")));
        c.close();
        // The statistics table exists and is empty, and createPack succeeds, so both structures
        // were added.
        assertNull(upgraded.getStatisticsByDate(new Date()));
        assertTrue(upgraded.createPack("Pack", null, "gd") > 0);
        upgraded.close();
    }
}
