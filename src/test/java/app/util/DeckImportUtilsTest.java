/*
 * Drives the DeckImportUtils parsers against the app database: text notes, the catalogue list, XML
 * dictionaries with their legacy transcriptions, and field detection in an apkg notes table.
 * Imports go through the public entry points. The helper entries then reads the results back as
 * one line per entry, built from each entry and its cards from getCardsForNote. Unlike the screen
 * tests, this class does not extend AppTestSupport, so none of its static resets run here.
 */
package app.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.calendar.DatabaseHelper;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import com.calvotix.cyderen.CyderenApplication;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeckImportUtilsTest {

    private final DatabaseHelper db = CyderenApplication.database;

    @Test
    public void textNotesGiveNameDescriptionLocaleAndEntries() {
        // A header line "name—description", the locale line and a blank line come first. Each
        // blank-line block after them is a word, an optional bracketed transcription, a definition
        // split at ";" into separate entries, and example lines split at a dash with or without
        // spaces. The line without a dash is dropped, the one-line block "orphan" gives no entry,
        // and the last block is read although no blank line ends it.
        Pair<Long, Long> result = DeckImportUtils.importTextNotes(db, new BufferedReader(new StringReader(
                "Travel—Words for trips\nfr\n\n"
                        + "la gare\n[ɡaʁ]\nstation\nJe vais à la gare—I go to the station\nno dash here\nElle est loin — It is far\n\n"
                        + "le billet\nticket;fare\n\n"
                        + "orphan\n\n"
                        + "partir\nto leave")), "file-id", true);

        // The second value of the returned pair is the dictionary id, and the file id and active
        // flag passed in are stored as googleDriveId and active.
        Dictionary dictionary = db.getDictionary(result.second);
        assertEquals(Arrays.asList("Travel", "Words for trips", "fr", "file-id", "true"), Arrays.asList(dictionary.name,
                dictionary.description, dictionary.locale.toString(), dictionary.googleDriveId, String.valueOf(dictionary.active)));
        assertEquals(Arrays.asList("la gare [ɡaʁ] — station | Je vais à la gare — I go to the station | Elle est loin — It is far",
                "le billet — ticket", "le billet — fare", "partir — to leave"), entries(result.second));
    }

    @Test
    public void catalogueListSwitchesLanguageOnLocaleLinesAndSkipsMalformedBlocks() {
        // Blocks are separated by blank lines, and the first ones are English. A block that is a
        // single locale line switches the language of the blocks after it. A block needs a name,
        // an id and a position; "Broken block" lacks the position and is skipped.
        List<Dictionary> dictionaries = DeckImportUtils.parseEntries(new BufferedReader(new StringReader(
                "Starter — First\npack-en\n3\n\n"
                        + "es\n\nSpanish basics — Food — and drink\npack-es\n2\n\n"
                        + "Broken block\npack-broken\n\n"
                        + "de\n\nGerman basics\npack-de\n1\n")));

        List<String> rows = new ArrayList<>();
        for (Dictionary d : dictionaries) rows.add(d.locale + "|" + d.name + "|" + d.description + "|" + d.googleDriveId + "|" + d.position);
        // The name splits from the description only at the first " — ", so the rest stays in the
        // description, and a name with no dash leaves the description null.
        assertEquals(Arrays.asList("en|Starter|First|pack-en|3", "es|Spanish basics|Food — and drink|pack-es|2",
                "de|German basics|null|pack-de|1"), rows);
    }

    @Test
    public void xmlTranscriptionsOfFormatVersionsOneToThreeAreConvertedToIpa() {
        // Format version 3 transcriptions come in a legacy character set and are expected to come
        // out as IPA, stress mark included.
        assertEquals("ˈkæt", DeckImportUtils.toIpaTranscription("'\u00b0\u2021\u00ab"));
        assertEquals("triː ɔːuːɑːɜː", DeckImportUtils.toIpaTranscription("\u00ab\u0407\u0402x \u201a\u0453\u0403\u201e"));

        // Version 3 separates the example with an em dash and converts the transcription, while
        // version 4 uses "--" and keeps the transcription as written; both give the same usage.
        assertEquals(Arrays.asList("cat [ˈkæt] — кошка | a cat — кошка"), entries(importXml("3", "'\u00b0\u2021\u00ab", "a cat—кошка")));
        assertEquals(Arrays.asList("cat [kæt] — кошка | a cat — кошка"), entries(importXml("4", "kæt", "a cat--кошка")));

        // Without a format version the example can't be read: nothing is kept, and nothing is counted.
        long dictionaries = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "dictionaries");
        String xml = "<dictionary title=\"No version\"><card><word>dog</word><meaning><translations><word>собака</word>"
                + "</translations><examples><example>a dog—собака</example></examples></meaning></card></dictionary>";
        // The return value is the number of dictionaries imported: 1 in importXml and 0 here.
        assertEquals(0, DeckImportUtils.importXmlDictionary(db, new ByteArrayInputStream(xml.getBytes(UTF_8))));
        assertEquals(dictionaries, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "dictionaries"));
    }

    @Test
    public void ankiFieldDetectionFindsTheWordAndTheCyrillicDefinitionInEitherOrder() {
        // Fields are split at U+001F, and mapping[2] and mapping[5] are expected to hold the
        // indices of the word and the definition, found from the Cyrillic text even inside HTML
        // tags.
        assertEquals(Arrays.asList(0, 1), detectWordAndDefinition("cat\u001Fкошка", "dog\u001F<b>собака</b>"));
        assertEquals(Arrays.asList(1, 0), detectWordAndDefinition("кошка\u001Fcat", "<b>собака</b>\u001Fdog"));
    }

    private long importXml(String formatVersion, String transcription, String example) {
        String xml = "<dictionary formatVersion=\"" + formatVersion + "\" title=\"Tutor " + formatVersion + "\" sourceLanguageId=\"1049\">"
                + "<card><word>cat</word><meaning transcription=\"" + transcription + "\"><translations><word>кошка</word></translations>"
                + "<examples><example>" + example + "</example></examples></meaning></card></dictionary>";
        // importXmlDictionary returns a count, not an id, so the new dictionary is looked up by
        // its unique title; sourceLanguageId 1049 is expected to give Russian.
        assertEquals(1, DeckImportUtils.importXmlDictionary(db, new ByteArrayInputStream(xml.getBytes(UTF_8))));
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT _id FROM dictionaries WHERE name=?", new String[]{"Tutor " + formatVersion});
        cursor.moveToNext();
        long id = cursor.getLong(0);
        cursor.close();
        assertEquals(new Locale("ru"), db.getDictionary(id).locale);
        return id;
    }

    private static List<Integer> detectWordAndDefinition(String... notes) {
        // An in-memory database with only a notes table, which is what computeFieldStats reads; it
        // is closed once the mapping is taken.
        SQLiteDatabase anki = SQLiteDatabase.create(null);
        anki.execSQL("CREATE TABLE notes (flds TEXT)");
        for (String flds : notes) anki.execSQL("INSERT INTO notes (flds) VALUES (?)", new Object[]{flds});
        int[] mapping = DeckImportUtils.detectFieldIndices(DeckImportUtils.computeFieldStats(anki));
        anki.close();
        return Arrays.asList(mapping[2], mapping[5]);
    }

    /** "word [transcription] — definition | usage — translation" for each entry. */
    private List<String> entries(long dictionaryId) {
        // The cursor is walked in the database's order, which the expected lists follow, and
        // usages are rendered by Caption's toString.
        List<String> result = new ArrayList<>();
        Cursor cursor = db.getAllEntries(dictionaryId);
        while (cursor.moveToNext()) {
            Entry entry = db.readEntry(cursor);
            String text = entry.word + (entry.getTranscription() == null ? "" : " [" + entry.getTranscription() + "]") + " — " + entry.definition;
            for (Caption usage : DeckImportUtils.getCardsForNote(entry.entryId, db)) text += " | " + usage;
            result.add(text);
        }
        cursor.close();
        return result;
    }
}
