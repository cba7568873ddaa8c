/*
 * Drives the vocabulary exercises end to end under Robolectric. Each test taps learn or examine in
 * the first dictionary row's menu, works the exercise screen through its buttons, touch events or
 * letters, then reads the entry back from the database to check its stage, correctCount and
 * today's statistics. setUp puts every entry into LEARNING with a chosen score and sets the
 * dictionary's exercise counter, so the next learn tap opens the activity the test expects.
 * Teacher.random is reseeded before each test so the chosen words and variants repeat from run to
 * run. After an activity finishes with RESULT_OK, startNext picks up what it launched, so one test
 * can walk a chain of exercises.
 */
package com.calvotix.cyderen;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import app.calendar.DatabaseHelper;
import app.calendar.Teacher;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.exercise.FindPairsTask;
import com.calvotix.cyderen.activities.ChooseVariantActivity;
import com.calvotix.cyderen.activities.ComposeEntryActivity;
import com.calvotix.cyderen.activities.ExerciseActivity;
import com.calvotix.cyderen.activities.FillGapActivity;
import com.calvotix.cyderen.activities.FindPairsActivity;
import com.calvotix.cyderen.activities.IntroduceEntryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.activities.RememberEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 12a-12f and 13: exercises started from the main screen's row menu on the default dictionary. */
@RunWith(RobolectricTestRunner.class)
public class LearnTest extends AppTestSupport {
    /**
     * Main screen started fresh for each test; open taps rows of its list.
     */
    private ListDictionariesActivity main;
    /**
     * Application-wide database the activities write to; every assertion on stage, score or
     * statistics reads it back from here.
     */
    private DatabaseHelper db;
    /**
     * Id of the dictionary in the first list row, the one every test exercises.
     */
    private long dictionaryId;

    @Before
    public void openMainScreen() {
        // A fixed seed makes everything drawn from Teacher.random the same on every run, so the
        // exercise each tap opens is predictable.
        Teacher.random = new Random(7);
        main = startMain();
        db = CyderenApplication.database;
        // Position 0 is the dictionary whose row menu open taps.
        dictionaryId = main.dictionariesAdapter.getItemId(0);
    }

    @Test
    public void learningRunsExercisesOneAfterAnotherAndCountsStatistics() {
        // With untouched entries the learn action begins by introducing words; each Next press
        // finishes the intro, and the following exercise is started from it.
        IntroduceEntryActivity first = open(R.id.learn, IntroduceEntryActivity.class);
        first.findViewById(R.id.nextEntryButton).performClick();
        IntroduceEntryActivity second = startNext(first, IntroduceEntryActivity.class);
        second.findViewById(R.id.nextEntryButton).performClick();
        // After two introductions the third step is a variant choice, both introduced entries are
        // LEARNING, and no statistics row exists for today yet.
        ChooseVariantActivity choose = startNext(second, ChooseVariantActivity.class);
        assertEquals(2, db.countEntriesByState(dictionaryId, LearningStage.LEARNING));
        assertNull(db.getStatisticsByDate(today()));

        // One right answer lifts the score from 0 to 1 and creates today's statistics with an
        // interval of 1 day.
        tapVariant(choose, true);
        assertEquals(1, saved(choose).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);
        assertFinishedOk(choose);
        // Finishing this choice launches another ChooseVariantActivity, so the chain continues.
        assertEquals(ChooseVariantActivity.class.getName(),
                shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introduceNextStartsLearningAndSkipMarksLearned() {
        IntroduceEntryActivity intro = open(R.id.learn, IntroduceEntryActivity.class);
        // Next moves the entry from INTRODUCING to LEARNING with score 0; Skip on the following
        // entry jumps straight to LEARNED with score 10.
        assertEquals(LearningStage.INTRODUCING, saved(intro).stage);
        intro.findViewById(R.id.nextEntryButton).performClick();
        assertEquals(LearningStage.LEARNING, saved(intro).stage);
        assertEquals(0, saved(intro).correctCount);
        assertFinishedOk(intro);

        IntroduceEntryActivity skipped = startNext(intro, IntroduceEntryActivity.class);
        skipped.findViewById(R.id.skipEntryButton).performClick();
        assertEquals(LearningStage.LEARNED, saved(skipped).stage);
        assertEquals(10, saved(skipped).correctCount);
        assertFinishedOk(skipped);
    }

    @Test
    public void rememberShowsThenScoresAndACardTapClearsTheDrawing() {
        // Score 1 with counter 0 makes the learn action open the remember card.
        setUp(1, 0);
        RememberEntryActivity remember = open(R.id.learn, RememberEntryActivity.class);
        // A stroke from (10,10) to (200,200) gives the drawing non-empty bounds; tapping the card
        // then clears it without finishing the screen.
        touch(remember.drawView, MotionEvent.ACTION_DOWN, 10);
        touch(remember.drawView, MotionEvent.ACTION_MOVE, 200);
        touch(remember.drawView, MotionEvent.ACTION_UP, 200);
        assertFalse(drawing(remember).isEmpty());
        remember.cardLayout.performClick();
        assertTrue(drawing(remember).isEmpty());
        assertFalse(remember.isFinishing());

        // Show reveals the hidden side: the word for a reversed exercise, the definition
        // otherwise.
        remember.findViewById(R.id.showEntryButton).performClick();
        Entry entry = remember.exercise.entry;
        assertEquals(remember.exercise.reverse ? entry.word : entry.definition,
                remember.definitionTextView.getText().toString());
        // Correct raises the score from 1 to 2, and today's statistics keep an interval of 1.
        remember.findViewById(R.id.correctButton).performClick();
        assertEquals(2, saved(remember).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);
        assertFinishedOk(remember);

        RememberEntryActivity next = startNext(remember, RememberEntryActivity.class);
        next.findViewById(R.id.showEntryButton).performClick();
        // Incorrect drops the next entry's score from 1 back to 0, and the statistics interval
        // still reads 1.
        next.findViewById(R.id.incorrectButton).performClick();
        assertEquals(0, saved(next).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);
        assertFinishedOk(next);
    }

    @Test
    public void chooseVariantDisablesAWrongAnswerAndScoresTheRightOne() {
        // Score 0 with counter 9 makes learn open the variant choice.
        setUp(0, 9);
        ChooseVariantActivity choose = open(R.id.learn, ChooseVariantActivity.class);
        // A wrong tap only disables that button; the screen stays open until the right variant is
        // tapped, which scores 1.
        Button wrong = tapVariant(choose, false);
        assertFalse(wrong.isEnabled());
        assertFalse(choose.isFinishing());
        tapVariant(choose, true);
        assertEquals(1, saved(choose).correctCount);
        assertFinishedOk(choose);
    }

    @Test
    public void findPairsHidesMatchedPairsAndFinishesAtTheLast() {
        // Counter 19 opens the pairs exercise, here with five rows of left and right buttons.
        setUp(0, 19);
        FindPairsActivity pairs = open(R.id.learn, FindPairsActivity.class);
        assertEquals(5, pairs.rowCount);
        for (int row = 0; row < pairs.rowCount; row++) {
            assertFalse(pairs.isFinishing());
            // The partner in the right column is found by matching the entryId in each button's
            // tag, not by row position.
            View left = pairs.findViewById(pairs.variantIds[row][0]);
            View right = null;
            for (int[] ids : pairs.variantIds) {
                View candidate = pairs.findViewById(ids[1]);
                if (((Entry) candidate.getTag()).entryId == ((Entry) left.getTag()).entryId) right = candidate;
            }
            left.performClick();
            right.performClick();
            assertEquals(View.INVISIBLE, left.getVisibility());
            assertEquals(View.INVISIBLE, right.getVisibility());
        }
        // Each matched entry goes from 0 to a score of 1, and the screen finishes only after the
        // fifth pair.
        for (Entry entry : ((FindPairsTask) pairs.exercise).entries) {
            assertEquals(1, db.getEntry(entry.entryId).correctCount);
        }
        assertFinishedOk(pairs);
    }

    @Test
    public void composeFillsTheMaskedWordInOrderAndDisablesWrongLetters() {
        // Counter 29 opens the compose exercise; the definition view starts as one underscore per
        // letter, so "cat" shows "___".
        setUp(0, 29);
        ComposeEntryActivity compose = open(R.id.learn, ComposeEntryActivity.class);
        String word = compose.exercise.entry.word;
        assertEquals(word.replaceAll(".", "_"), compose.definitionTextView.getText().toString());
        Button wrong = null;
        for (Button letter : letters(compose)) {
            if (!letter.getText().toString().equals(word.substring(0, 1))) wrong = letter;
        }
        wrong.performClick();
        assertFalse(wrong.isEnabled());
        // After one mistake, finishing the word earns nothing: the score stays 0 and no statistics
        // row is written. The next compose, done without a mistake, scores 1 and creates
        // statistics.
        compose(compose);
        assertEquals(0, saved(compose).correctCount);
        assertNull(db.getStatisticsByDate(today()));
        assertFinishedOk(compose);

        ComposeEntryActivity next = startNext(compose, ComposeEntryActivity.class);
        compose(next);
        assertEquals(1, saved(next).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);
        assertFinishedOk(next);
    }

    @Test
    public void fillGapShowsTheSentenceWithTheGapAndScoresTheRightWord() {
        // Counter 49 opens the gap exercise, which builds its sentence from the entry's first
        // usage.
        setUp(0, 49);
        FillGapActivity gap = open(R.id.learn, FillGapActivity.class);
        Entry entry = gap.exercise.entry;
        Cursor usages = db.getUsages(entry.entryId, null);
        usages.moveToFirst();
        Caption usage = db.readUsage(usages);
        usages.close();
        String shown = gap.wordTextView.getText().toString();
        // The sentence shows "_____" where the word stands, so putting the word back must give the
        // usage title; the usage text appears in the transcription view.
        assertTrue(shown, shown.contains("_____"));
        assertEquals(usage.title, shown.replace("_____", entry.word));
        assertEquals(usage.text, gap.transcriptionTextView.getText().toString());
        // The complete sentence must not appear anywhere in the window, list rows included, or the
        // answer would be visible.
        assertFalse(shows(gap.getWindow().getDecorView(), usage.title));

        // Taps the visible variant whose word equals the entry's word, which finishes the exercise
        // with a score of 1.
        for (int id : gap.variantIds) {
            Button button = (Button) gap.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && ((Entry) button.getTag()).word.equals(entry.word)) {
                button.performClick();
            }
        }
        assertEquals(1, saved(gap).correctCount);
        assertFinishedOk(gap);
    }

    @Test
    public void examineAfterALearningRoundAsksEveryLearningWordAndAWrongAnswerSetsItWaiting() {
        // Only these three entries are put in LEARNING, so the exam asks exactly three words.
        Cursor cursor = db.getAllEntries(dictionaryId);
        for (int i = 0; i < 3 && cursor.moveToNext(); i++) {
            Entry entry = db.readEntry(cursor);
            entry.stage = LearningStage.LEARNING;
            // practised in the last learning round (Teacher.updateEntryState)
            entry.canUse = false;
            db.updateEntry(entry);
        }
        cursor.close();
        // Examine opens a remember card flagged as an exam; a wrong answer sends the entry back to
        // WAITING.
        RememberEntryActivity exam = open(R.id.examine, RememberEntryActivity.class);
        assertTrue(exam.exercise.exam);
        assertEquals(LearningStage.LEARNING, saved(exam).stage);
        exam.findViewById(R.id.showEntryButton).performClick();
        exam.findViewById(R.id.incorrectButton).performClick();
        assertEquals(LearningStage.WAITING, saved(exam).stage);
        assertFinishedOk(exam);

        // The two remaining words are answered correctly and become LEARNED; after the third no
        // further exercise is started.
        for (int left = 2; left > 0; left--) {
            exam = startNext(exam, RememberEntryActivity.class);
            assertTrue(exam.exercise.exam);
            assertEquals(LearningStage.LEARNING, saved(exam).stage);
            exam.findViewById(R.id.showEntryButton).performClick();
            exam.findViewById(R.id.correctButton).performClick();
            assertEquals(LearningStage.LEARNED, saved(exam).stage);
            assertFinishedOk(exam);
        }
        assertNull(shadowOf(exam).getNextStartedActivity());
    }

    /** Every entry in LEARNING with the score, and the dictionary's exercise counter at iteration. */
    private void setUp(int score, int iteration) {
        Cursor cursor = db.getAllEntries(dictionaryId);
        while (cursor.moveToNext()) {
            Entry entry = db.readEntry(cursor);
            entry.stage = LearningStage.LEARNING;
            entry.correctCount = score;
            db.updateEntry(entry);
        }
        cursor.close();
        // The counter lives on the dictionary, so it is read, changed and written back separately
        // from the entries.
        Dictionary dictionary = db.getDictionary(dictionaryId);
        dictionary.iteration = iteration;
        db.updateDictionary(dictionary);
    }

    /**
     * Taps the menu item in the first dictionary row, then hands main and the expected class to
     * startNext for the activity it started.
     */
    private <T extends Activity> T open(int menuItem, Class<T> expected) {
        tapRowMenu(row(main.dictionariesListView, 0), menuItem);
        return startNext(main, expected);
    }

    /**
     * Fresh copy of the exercise's entry from the database, so assertions see what the activity
     * saved.
     */
    private Entry saved(ExerciseActivity activity) {
        return db.getEntry(activity.exercise.entry.entryId);
    }

    /**
     * An exercise counts as done only when it is finishing and has set RESULT_OK.
     */
    private static void assertFinishedOk(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Taps the first visible variant that is (right true) or is not (right false) the exercise's
     * entry, compared by the entryId in the button tag; hidden buttons are skipped, and an
     * AssertionError is thrown if none fits.
     */
    private static Button tapVariant(ChooseVariantActivity activity, boolean right) {
        for (int id : activity.variantButtonIds) {
            Button button = (Button) activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE
                    && (((Entry) button.getTag()).entryId == activity.exercise.entry.entryId) == right) {
                button.performClick();
                return button;
            }
        }
        throw new AssertionError("no such variant");
    }

    /** Bounds of the drawing (Robolectric's legacy Path keeps isEmpty() false after reset()). */
    private static RectF drawing(RememberEntryActivity activity) {
        RectF bounds = new RectF();
        // An empty rectangle here means the stroke was cleared.
        activity.drawView.path.computeBounds(bounds, true);
        return bounds;
    }

    /** Whether the view, its children or the rows its list would bind show the text. */
    private static boolean shows(View view, String text) {
        // A TextView answers at once and is not searched further.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // The adapter builds every row, not only those laid out, so rows off screen are
            // checked too.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (shows(list.getAdapter().getView(i, null, list), text)) return true;
            }
        }
        // ListView is also a ViewGroup, so its attached children are searched after its adapter
        // rows.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void touch(View view, int action, float at) {
        // x and y get the same value, so each call places the pointer on the diagonal; the event
        // is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, at, at, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Collects the letter buttons from every row of lettersLayout in reading order.
     */
    private static List<Button> letters(ComposeEntryActivity activity) {
        List<Button> letters = new ArrayList<>();
        for (int i = 0; i < activity.lettersLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) activity.lettersLayout.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); k++) letters.add((Button) row.getChildAt(k));
        }
        return letters;
    }

    /** Taps the word's letters in order, checking that each one shows in the masked word. */
    private static void compose(ComposeEntryActivity activity) {
        String word = activity.exercise.entry.word;
        for (int k = 0; k < word.length(); k++) {
            // Only visible, enabled buttons are tapped, and the first one with the k-th letter
            // wins.
            for (Button letter : letters(activity)) {
                if (letter.getVisibility() == View.VISIBLE && letter.isEnabled()
                        && letter.getText().toString().equals(word.substring(k, k + 1))) {
                    letter.performClick();
                    break;
                }
            }
            // After letter k the mask shows the first k+1 letters and underscores for the rest;
            // for "cat" after k=1 it reads "ca_".
            assertEquals(word.substring(0, k + 1) + word.substring(k + 1).replaceAll(".", "_"),
                    activity.definitionTextView.getText().toString());
        }
    }

}
