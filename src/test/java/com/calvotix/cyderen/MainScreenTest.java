/*
 * Exercises the dictionary list screen through its options menu and per-row menu under
 * Robolectric. Create and edit go through EditDictionaryActivity, whose result is fed back to the
 * list by hand, while delete, pack delete, export, link sharing and the rating prompt act on the
 * list itself. The list reloads asynchronously after each change, so row checks first poll with
 * waitFor until the adapter reaches the expected count or text. Deletions sit behind an undo bar:
 * rows vanish at once, Undo brings them back, and the bar's timeout or clear() removes the data
 * from the database.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

import app.calendar.LocaleUtils;
import app.vocabulary.LearningStage;
import com.calvotix.cyderen.activities.EditDictionaryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void createDictionaryFromTheMenuRefusesAnEmptyName() {
        ListDictionariesActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.createDictionary);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // getLongExtra falls back to 0, so a new dictionary is one whose intent carries no id or
        // an id of 0.
        assertEquals(0, started.getLongExtra("DICTIONARY_ID", 0));
        EditDictionaryActivity edit = start(EditDictionaryActivity.class, started);
        EditText name = edit.findViewById(R.id.nameEditText);

        // Saving with an empty name sets an error on the field, keeps the editor open and adds
        // nothing, leaving only the default dictionary.
        edit.findViewById(R.id.saveButton).performClick();
        assertNotNull(name.getError());
        assertFalse(edit.isFinishing());
        assertEquals(1, count(main.database.getAllDictionaries()));

        name.setText("Spanish verbs");
        ((EditText) edit.findViewById(R.id.descriptionEditText)).setText("Irregular");
        // The spinner's positions follow LocaleUtils.getSupportedLocales(), so a locale is chosen
        // by its index in that list.
        edit.languageSpinner.setSelection(LocaleUtils.getSupportedLocales().indexOf(new Locale("es")));
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        // Robolectric does not hand the editor's result to the list by itself; receiving it here
        // makes the list reload, and the new dictionary shows as the second row.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        waitFor(() -> main.dictionariesAdapter.getCount() == 2);
        View row = row(main.dictionariesListView, 1);
        assertEquals("Spanish verbs", text(row, R.id.nameTextView));
        assertEquals("Irregular", text(row, R.id.descriptionTextView));
        assertEquals(new Locale("es"), main.database.getDictionary(main.dictionariesAdapter.getItemId(1)).locale);
    }

    @Test
    public void editDictionaryFromTheRowMenu() {
        ListDictionariesActivity main = startMain();
        tapRowMenu(row(main.dictionariesListView, 0), R.id.edit);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Edit from the row menu passes that row's id, and the editor opens with its name,
        // description and English locale filled in.
        assertEquals(main.dictionariesAdapter.getItemId(0), started.getLongExtra("DICTIONARY_ID", 0));
        EditDictionaryActivity edit = start(EditDictionaryActivity.class, started);
        EditText name = edit.findViewById(R.id.nameEditText);
        assertEquals("Basic English", name.getText().toString());
        assertEquals("Everyday words", ((EditText) edit.findViewById(R.id.descriptionEditText)).getText().toString());
        assertEquals(Locale.ENGLISH, LocaleUtils.getSupportedLocales().get(edit.languageSpinner.getSelectedItemPosition()));

        name.setText("Simple English");
        edit.findViewById(R.id.saveButton).performClick();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        // Renaming keeps a single row; the new name shows once the reload has finished.
        waitFor(() -> "Simple English".equals(text(row(main.dictionariesListView, 0), R.id.nameTextView)));
        assertEquals(1, main.dictionariesAdapter.getCount());
    }

    @Test
    public void deleteDictionaryCanBeUndoneThenDeletesOnTimeoutAndReimportsTheDefault() {
        ListDictionariesActivity main = startMain();
        // Delete hides the row at once; pressing Undo brings it back and removes the bar.
        tapRowMenu(row(main.dictionariesListView, 0), R.id.delete);
        waitFor(() -> main.dictionariesAdapter.getCount() == 0);
        undoButton(main).performClick();
        waitFor(() -> main.dictionariesAdapter.getCount() == 1);
        assertNull(undoButton(main));

        tapRowMenu(row(main.dictionariesListView, 0), R.id.delete);
        waitFor(() -> main.dictionariesAdapter.getCount() == 0);
        // Idling the main looper for six seconds lets the undo timeout pass, so the deletion is
        // carried out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The last dictionary is gone, so the default one is imported again; its old entries
        // went with it (the table holds only the 11 new ones).
        waitFor(() -> main.dictionariesAdapter.getCount() == 1);
        assertEquals("Basic English", text(row(main.dictionariesListView, 0), R.id.nameTextView));
        assertEquals(11, DatabaseUtils.queryNumEntries(main.database.getReadableDatabase(), "entries"));
        assertNull(undoButton(main));
    }

    @Test
    public void deletePackHidesEveryDictionaryOfThePackUntilCleared() {
        ListDictionariesActivity main = startMain();
        // basic is the default dictionary; the two added ones share a pack key and are both hidden
        // by deletePack on either of their rows.
        long basic = main.dictionariesAdapter.getItemId(0);
        long first = main.database.createDictionary("Pack one", "", "pack-x", Locale.FRENCH, false);
        long second = main.database.createDictionary("Pack two", "", "pack-x", Locale.FRENCH, false);
        reload(main, 3);

        // Row 1 belongs to the pack; only the default row remains until Undo restores all three.
        tapRowMenu(row(main.dictionariesListView, 1), R.id.deletePack);
        waitFor(() -> main.dictionariesAdapter.getCount() == 1);
        undoButton(main).performClick();
        waitFor(() -> main.dictionariesAdapter.getCount() == 3);

        tapRowMenu(row(main.dictionariesListView, 2), R.id.deletePack);
        waitFor(() -> main.dictionariesAdapter.getCount() == 1);
        // clear() ends the undo bar at once, so the pack's dictionaries are deleted from the
        // database while the default one is kept.
        main.undoBar.clear();
        assertNull(main.database.getDictionary(first));
        assertNull(main.database.getDictionary(second));
        assertNotNull(main.database.getDictionary(basic));
        assertEquals(1, count(main.database.getAllDictionaries()));
    }

    @Test
    public void exportSharesTheDictionaryAsText() {
        addShareTarget();
        ListDictionariesActivity main = startMain();

        tapRowMenu(row(main.dictionariesListView, 0), R.id.export);
        // The export begins with "name — description", the locale code and a blank line, then each
        // entry as word, bracketed transcription, definition and "usage — translation", with a
        // blank line between entries; bread has no transcription, so that line is absent.
        String text = sharedText(main);
        assertTrue(text, text.startsWith("Basic English — Everyday words\nen\n\ncat\n[kæt]\nкошка\n"
                + "The cat sleeps on the sofa. — Кошка спит на диване.\n\ndog\n"));
        assertTrue(text, text.contains("\n\nbread\nхлеб\nWe buy fresh bread every day. — Мы покупаем свежий хлеб каждый день.\n"));
    }

    @Test
    public void copyLinkSharesTheEncodedExportOrRefusesALargeDictionary() {
        addShareTarget();
        ListDictionariesActivity main = startMain();
        long small = main.database.createDictionary("Small", "", null, Locale.GERMAN, false);
        // The small dictionary holds one entry with one usage; the large one gets 60 entries,
        // enough for copyLink to refuse it.
        main.database.createUsage(main.database.createEntry(small, "Haus", "house", "haʊs", LearningStage.WAITING),
                "Das Haus ist alt.", "The house is old.");
        long large = main.database.createDictionary("Large", "", null, Locale.GERMAN, false);
        for (int i = 0; i < 60; i++) {
            main.database.createEntry(large, "Wort " + i, "word " + i, null, LearningStage.WAITING);
        }
        reload(main, 3);

        tapRowMenu(row(main.dictionariesListView, 1), R.id.copyLink);
        String link = sharedText(main);
        String prefix = "http://dictionary-share.example/?";
        assertTrue(link, link.startsWith(prefix));
        // The link is a fixed prefix followed by the URI-encoded export, so decoding the rest must
        // give exportDictionary's output for the same dictionary.
        assertEquals(ListDictionariesActivity.exportDictionary(main, small), Uri.decode(link.substring(prefix.length())));

        tapRowMenu(row(main.dictionariesListView, 2), R.id.copyLink);
        // A dictionary too large for a link gets a toast and starts no share.
        assertEquals(main.getString(R.string.dictionaryTooLarge), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void finishedExerciseAsksForARatingButACancelledOneDoesNot() {
        ListDictionariesActivity main = startMain();
        tapRowMenu(row(main.dictionariesListView, 0), R.id.learn);
        Intent exercise = shadowOf(main).getNextStartedActivity();
        // A cancelled exercise starts nothing afterwards.
        shadowOf(main).receiveResult(exercise, Activity.RESULT_CANCELED, new Intent());
        assertNull(shadowOf(main).getNextStartedActivity());

        tapRowMenu(row(main.dictionariesListView, 0), R.id.learn);
        exercise = shadowOf(main).getNextStartedActivity();
        // A finished exercise makes the screen start the Play Core review dialog, carrying a
        // confirmation intent and a result receiver.
        shadowOf(main).receiveResult(exercise, Activity.RESULT_OK, new Intent());
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.hasExtra("confirmation_intent"));
        assertNotNull(review.getParcelableExtra("result_receiver"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the row count and closes the cursor, so query results can be passed straight in.
     */
    private static int count(android.database.Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Asks the list to reload as the app does after a change, and waits for the rows. */
    private static void reload(ListDictionariesActivity main, int rows) {
        // Dictionaries created straight through the database do not show until this broadcast
        // triggers a reload.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.example.cyderen.GET_DICTIONARIES"));
        waitFor(() -> main.dictionariesAdapter.getCount() == rows);
    }

    /** The text a share chooser started by the activity offers to the other app. */
    private static String sharedText(Activity activity) {
        // The chooser must wrap a send intent aimed at the test's share package; its EXTRA_TEXT is
        // what gets shared.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.share", send.getComponent().getPackageName());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The undo bar's button, or null when no bar is shown. */
    private static Button undoButton(Activity activity) {
        return findUndo((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * Depth-first search for a Button whose text is "Undo"; null means none is shown, which is how
     * the tests tell that the bar is gone.
     */
    private static Button findUndo(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && "Undo".contentEquals(((Button) child).getText())) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && findUndo((ViewGroup) child) != null) {
                return findUndo((ViewGroup) child);
            }
        }
        return null;
    }
}
