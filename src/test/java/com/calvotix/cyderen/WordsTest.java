/*
 * Exercises a dictionary's word list and word editor. The tests cover searching and sorting,
 * adding and editing with field checks, the transcription keyboard, deleting with undo, and
 * sharing a word. Each test reaches ListEntriesActivity through openWords from row 0 of the main
 * screen and reads rows through words and position. Because the list fills asynchronously,
 * assertWords and waitFor poll until the expected rows appear. Database checks go through
 * CyderenApplication.database, so they confirm what the screens actually saved.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.calendar.DatabaseHelper;
import app.calendar.LocaleUtils;
import app.cyderen.listeners.EditEntryKeyboardListener;
import app.util.DeckImportUtils;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import com.calvotix.cyderen.activities.EditEntryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.activities.ListEntriesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WordsTest extends AppTestSupport {

    /** Opens the word list of the first dictionary from the main screen's row menu. */
    private static ListEntriesActivity openWords() {
        ListDictionariesActivity main = startMain();
        tapRowMenu(row(main.dictionariesListView, 0), R.id.list);
        return startNext(main, ListEntriesActivity.class);
    }

    /** The words the list rows show, top to bottom. */
    private static List<String> words(ListEntriesActivity list) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.entriesAdapter.getCount(); i++) {
            words.add(((TextView) row(list.entriesListView, i).findViewById(R.id.wordTextView)).getText().toString());
        }
        return words;
    }

    /** Waits for the loader to show these words; on timeout reports what the list shows. */
    private static void assertWords(ListEntriesActivity list, String... expected) {
        // waitFor signals a timeout with AssertionError; catching it lets assertEquals fail again
        // with both the expected and the shown lists in its message.
        try {
            waitFor(() -> words(list).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(expected), words(list));
        }
    }

    @Test
    public void wordListSearchesAndSortsIgnoringArticlesAndMarks() {
        DatabaseHelper db = CyderenApplication.database;
        // Creating this dictionary before openWords puts it in row 0, as the dictionaryId check
        // below confirms.
        long spanish = db.createDictionary("Español", null, null, LocaleUtils.SPANISH, false);
        db.createEntry(spanish, "la casa", "house", null, LearningStage.WAITING);
        db.createEntry(spanish, "el árbol", "tree", null, LearningStage.WAITING);
        db.createEntry(spanish, "¿qué?", "what?", null, LearningStage.WAITING);
        db.createEntry(spanish, "beber", "to drink", null, LearningStage.WAITING);

        ListEntriesActivity list = openWords();
        assertEquals(spanish, list.dictionaryId);
        // Unsorted, the words come back in the order they were created.
        assertWords(list, "la casa", "el árbol", "¿qué?", "beber");

        // The search matches definitions as well as words: "be" occurs only in beber, and "tree"
        // finds el árbol through its definition.
        list.searchView.setQuery("be", false);
        assertWords(list, "beber");
        list.searchView.setQuery("tree", false);
        assertWords(list, "el árbol");
        // Clearing the query restores all four words before sorting is toggled.
        list.searchView.setQuery("", false);

        // Sorting skips the article and the leading ¿ and reads á as a, so the keys árbol, beber,
        // casa, qué give el árbol, beber, la casa, ¿qué?.
        assertTrue(shadowOf(list).clickMenuItem(R.id.sort));
        assertTrue(CyderenApplication.sortAlphabetically);
        assertWords(list, "el árbol", "beber", "la casa", "¿qué?");
        // A second click flips the flag back to false.
        shadowOf(list).clickMenuItem(R.id.sort);
        assertFalse(CyderenApplication.sortAlphabetically);
    }

    /** The row position of a word in the loaded list. */
    private static int position(ListEntriesActivity list, String word) {
        int position = words(list).indexOf(word);
        // A missing word fails here with its name in the message, rather than passing -1 on to
        // later row lookups.
        assertTrue(word + " not listed", position >= 0);
        return position;
    }

    @Test
    public void addingAndEditingAWordSavesItAndRefusesEmptyFields() {
        DatabaseHelper db = CyderenApplication.database;
        ListEntriesActivity list = openWords();
        // Waiting for all 11 default words first makes the later count of 12 prove that the new
        // word was saved, not that loading finished late.
        waitFor(() -> list.entriesAdapter.getCount() == 11);
        list.findViewById(R.id.createEntryButton).performClick();
        EditEntryActivity edit = startNext(list, EditEntryActivity.class);

        // An empty word, then an empty definition, each puts an error on that field and keeps the
        // editor open without writing anything, so the count stays 11.
        edit.definitionEditText.setText("бежать");
        edit.saveButton.performClick();
        assertNotNull(edit.wordEditText.getError());
        edit.wordEditText.setText("run");
        edit.definitionEditText.setText("");
        edit.saveButton.performClick();
        assertNotNull(edit.definitionEditText.getError());
        assertFalse(edit.isFinishing());
        assertEquals(11, db.countEntries(list.dictionaryId));

        edit.transcriptionEditText.setText("rʌn");
        edit.definitionEditText.setText("бежать");
        edit.usagesEditText.setText("I run every day — Я бегаю каждый день");
        // With word and definition filled, saving finishes the editor with RESULT_OK.
        edit.saveButton.performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Robolectric does not return the result to the list by itself, so it is delivered by
        // hand, after which the list shows 12 rows.
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> list.entriesAdapter.getCount() == 12);
        // The new row is found by its word because its place depends on the list's order.
        int position = position(list, "run");
        long id = list.entriesAdapter.getItemId(position);
        Entry entry = db.getEntry(id);
        assertEquals("бежать", entry.definition);
        assertEquals("rʌn", entry.getTranscription());
        // The usages text comes back unchanged from DeckImportUtils.getCardsAsString for the
        // entry's id.
        assertEquals("I run every day — Я бегаю каждый день", DeckImportUtils.getCardsAsString(id, db));

        // Clicking the row opens the editor for that id, with every field filled from the
        // database.
        list.entriesListView.performItemClick(row(list.entriesListView, position), position, id);
        edit = startNext(list, EditEntryActivity.class);
        assertEquals("run", edit.wordEditText.getText().toString());
        assertEquals("rʌn", edit.transcriptionEditText.getText().toString());
        assertEquals("бежать", edit.definitionEditText.getText().toString());
        assertEquals("I run every day — Я бегаю каждый день", edit.usagesEditText.getText().toString());
        edit.transcriptionEditText.setText("ræn");
        edit.definitionEditText.setText("бежал");
        edit.usagesEditText.setText("I ran home — Я бежал домой");
        // Saving the edit changes the same id in place: the word stays and the other fields take
        // the new values. No result is passed back to the list here, so only the database is
        // checked.
        edit.saveButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        entry = db.getEntry(id);
        assertEquals("run", entry.word);
        assertEquals("бежал", entry.definition);
        assertEquals("ræn", entry.getTranscription());
        assertEquals("I ran home — Я бежал домой", DeckImportUtils.getCardsAsString(id, db));
    }

    @Test
    public void transcriptionKeyboardTypesMovesDeletesAndHides() {
        ListEntriesActivity list = openWords();
        list.findViewById(R.id.createEntryButton).performClick();
        EditEntryActivity edit = startNext(list, EditEntryActivity.class);
        EditText field = edit.transcriptionEditText;
        // The transcription keyboard stays hidden until its field gains focus.
        assertEquals(View.GONE, edit.keyboardView.getVisibility());
        field.requestFocus();
        assertEquals(View.VISIBLE, edit.keyboardView.getVisibility());
        // Reflection is needed because KeyboardView declares getOnKeyboardActionListener
        // protected.
        KeyboardView.OnKeyboardActionListener keys =
                ReflectionHelpers.callInstanceMethod(edit.keyboardView, "getOnKeyboardActionListener");
        assertTrue(keys instanceof EditEntryKeyboardListener);

        // Key 601 inserts at the cursor: with "kt" and the cursor at 1 the text becomes "kət", and
        // the cursor moves past the inserted character to 2.
        field.setText("kt");
        field.setSelection(1);
        keys.onKey(601, null);
        assertEquals("kət", field.getText().toString());
        assertEquals(2, field.getSelectionStart());
        // Key 55002 moves the cursor one step left, from 2 to 1, so the following delete removes
        // the k and leaves the cursor at 0.
        keys.onKey(55002, null);
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("ət", field.getText().toString());
        // With the cursor at the start, a further delete changes nothing.
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("ət", field.getText().toString());
        // Key 55003 moves right: from 0 it goes to 1, then 2, and the third press stays at 2, the
        // end of "ət".
        keys.onKey(55003, null);
        keys.onKey(55003, null);
        keys.onKey(55003, null);
        assertEquals(2, field.getSelectionStart());
        // KEYCODE_CANCEL hides the keyboard again.
        keys.onKey(Keyboard.KEYCODE_CANCEL, null);
        assertEquals(View.GONE, edit.keyboardView.getVisibility());
    }

    @Test
    public void deletingAWordHidesItUndoRestoresItClearingDeletesIt() {
        DatabaseHelper db = CyderenApplication.database;
        ListEntriesActivity list = openWords();
        waitFor(() -> list.entriesAdapter.getCount() == 11);
        long id = list.entriesAdapter.getItemId(position(list, "cat"));

        // Deleting drops the word from countEntries and from the list at once, yet the entry
        // itself remains until the undo bar is cleared, which is what lets Undo bring back the
        // same id.
        tapRowMenu(row(list.entriesListView, position(list, "cat")), R.id.delete);
        assertEquals(10, db.countEntries(list.dictionaryId));
        waitFor(() -> list.entriesAdapter.getCount() == 10);
        assertFalse(words(list).contains("cat"));

        ArrayList<View> undo = new ArrayList<>();
        // The Undo button is found by its text anywhere in the window, and exactly one must exist.
        list.getWindow().getDecorView().findViewsWithText(undo, "Undo", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, undo.size());
        undo.get(0).performClick();
        waitFor(() -> list.entriesAdapter.getCount() == 11);
        assertTrue(words(list).contains("cat"));
        assertNotNull(db.getEntry(id));

        tapRowMenu(row(list.entriesListView, position(list, "cat")), R.id.delete);
        // Clearing the undo bar commits the deletion: the entry is gone from the database and the
        // activity drops its undoBar reference.
        list.undoBar.clear();
        assertNull(db.getEntry(id));
        assertNull(list.undoBar);
    }

    @Test
    public void copyingAWordSharesItWithTranscriptionDefinitionAndUsages() {
        addShareTarget();
        ListEntriesActivity list = openWords();
        waitFor(() -> list.entriesAdapter.getCount() == 11);

        tapRowMenu(row(list.entriesListView, position(list, "cat")), R.id.copy);
        // Copy starts a chooser that wraps the share intent. The shared text is the word, the
        // bracketed transcription and the definition, then each usage on its own line.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.share", share.getComponent().getPackageName());
        assertEquals("cat [kæt] — кошка\nThe cat sleeps on the sofa. — Кошка спит на диване.",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
