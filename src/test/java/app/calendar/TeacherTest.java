/*
 * Checks the exercise rules against a real dictionary in the app database: which entries Teacher
 * draws and how they are weighted, how stages move after answers in learning and exam mode, when
 * waiting entries are introduced, how ChooseVariantTask scores answers, and how WordMixer mutates
 * words. JUnit runs createDictionary after AppTestSupport.resetProcessState, so each test gets a
 * fresh dictionary and a seeded Teacher.random, and the weighted draws repeat from run to run. The
 * add, learn and state helpers put entries into a chosen stage and score directly, without going
 * through Teacher, so each assertion sees only the step under test.
 */
package app.calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.StudyMode;
import app.vocabulary.exercise.ChooseVariantTask;
import com.calvotix.cyderen.AppTestSupport;
import com.calvotix.cyderen.CyderenApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the exercises rest on: selection, weighting and stages (Teacher), scoring, word mutations. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTest extends AppTestSupport {
    private DatabaseHelper db;
    private long dictionaryId;

    /**
     * A new dictionary per test keeps counts of entries by stage from mixing across tests, and
     * seed 3 gives the same tally for the 300 draws below on every run.
     */
    @Before
    public void createDictionary() {
        db = CyderenApplication.database;
        dictionaryId = db.createDictionary("Test", null, null, Locale.ENGLISH, false);
        Teacher.random = new Random(3);
    }

    @Test
    public void entryToLearnIsAWeightedDrawOverUsableLearningEntries() {
        // The three points fit a weight of 1024 halved for each correct answer: 1024 >> 3 is 128
        // and 1024 >> 10 is 1.
        assertEquals(1024, Teacher.getWeight(0));
        assertEquals(128, Teacher.getWeight(3));
        assertEquals(1, Teacher.getWeight(10));

        // Neither entry is eligible, since one is WAITING and the other is LEARNING but unusable,
        // so the draw has nothing to pick and returns null.
        add("waiting", LearningStage.WAITING, 0, true);
        add("resting", LearningStage.LEARNING, 0, false);
        assertNull(Teacher.getEntryToLearn(db, dictionaryId));

        Entry weak = add("weak", LearningStage.LEARNING, 0, true);
        Entry strong = add("strong", LearningStage.LEARNING, 1, true);
        int weakCount = 0;
        // With weights 1024 and 512, the weak entry should come up about two thirds of the time,
        // 200 of 300 draws; the 150 to 250 window leaves room for the seeded sequence.
        for (int i = 0; i < 300; i++) {
            Entry entry = Teacher.getEntryToLearn(db, dictionaryId);
            assertTrue(entry.word, entry.equals(weak) || entry.equals(strong));
            if (entry.equals(weak)) weakCount++;
        }
        assertTrue("weight 1024 against 512 picked weak " + weakCount + " times", weakCount > 150 && weakCount < 250);
    }

    @Test
    public void entriesToLearnAreDistinctLearningEntriesWithTheGivenOneAtMostFive() {
        Entry given = add("given", LearningStage.LEARNING, 0, true);
        Entry other = add("other", LearningStage.LEARNING, 4, true);
        add("waiting", LearningStage.WAITING, 0, true);
        // With only two LEARNING entries, both come back whatever their scores, and the WAITING
        // one never does.
        assertEquals(new HashSet<>(Arrays.asList(given, other)),
                new HashSet<>(Teacher.getEntriesToLearn(db, dictionaryId, given)));

        // Seven LEARNING entries now exist, more than the cap, so each of the 20 rounds must cut
        // the list to exactly five distinct ones and still keep the given entry.
        for (int i = 1; i <= 5; i++) add("word" + i, LearningStage.LEARNING, i, true);
        for (int round = 0; round < 20; round++) {
            List<Entry> entries = Teacher.getEntriesToLearn(db, dictionaryId, given);
            assertEquals(5, entries.size());
            assertEquals(5, new HashSet<>(entries).size());
            assertTrue(entries.contains(given));
            for (Entry entry : entries) assertEquals(entry.word, LearningStage.LEARNING, entry.stage);
        }
    }

    @Test
    public void stagesFollowTheAnswersInLearningAndExamMode() {
        // At score 9 a correct answer keeps the entry LEARNING but marks it unusable; at 10 the
        // entry becomes LEARNED and its count stays at 10.
        Entry entry = state(LearningStage.LEARNING, 9, true);
        assertEquals(LearningStage.LEARNING, entry.stage);
        assertFalse(entry.canUse);
        entry = state(LearningStage.LEARNING, 10, true);
        assertEquals(LearningStage.LEARNED, entry.stage);
        assertEquals(10, entry.correctCount);
        // A correct answer while INTRODUCING moves the entry on to LEARNING and starts its count
        // again from 0.
        entry = state(LearningStage.INTRODUCING, 10, true);
        assertEquals(LearningStage.LEARNING, entry.stage);
        assertEquals(0, entry.correctCount);

        // The mode is saved on the stored dictionary, which is why state sets dictionaryId on its
        // unsaved entries.
        Dictionary dictionary = db.getDictionary(dictionaryId);
        dictionary.mode = StudyMode.EXAMINING;
        db.updateDictionary(dictionary);
        // In exam mode one correct answer from score 1 is enough for LEARNED, score 0 stays
        // LEARNING, and a wrong answer at score 1 sends the entry back to WAITING.
        assertEquals(LearningStage.LEARNING, state(LearningStage.LEARNING, 0, true).stage);
        assertEquals(LearningStage.LEARNED, state(LearningStage.LEARNING, 1, true).stage);
        assertEquals(LearningStage.WAITING, state(LearningStage.LEARNING, 1, false).stage);
    }

    @Test
    public void waitingEntriesAreIntroducedWhileFewerThanTwoAreNewOrBadlyLearned() {
        for (int i = 0; i < 4; i++) add("word" + i, LearningStage.WAITING, 0, true);
        // With four WAITING entries, the first call introduces two and the second adds none,
        // because two are already INTRODUCING.
        Teacher.increaseLearningUnit(db, dictionaryId);
        assertEquals(2, db.countEntriesByState(dictionaryId, LearningStage.INTRODUCING));
        Teacher.increaseLearningUnit(db, dictionaryId);
        assertEquals(2, db.countEntriesByState(dictionaryId, LearningStage.INTRODUCING));

        // One introduced entry goes to LEARNING with score 2, which no longer counts as badly
        // learned, so with one INTRODUCING left the next call introduces another: 2 introducing, 1
        // waiting.
        learn(Teacher.getEntryToIntroduce(db, dictionaryId), 2);
        Teacher.increaseLearningUnit(db, dictionaryId);
        assertEquals(2, db.countEntriesByState(dictionaryId, LearningStage.INTRODUCING));
        assertEquals(1, db.countEntriesByState(dictionaryId, LearningStage.WAITING));

        // Score 1 still counts as badly learned, so the one INTRODUCING entry plus this one make
        // two, and nothing more is introduced.
        learn(Teacher.getEntryToIntroduce(db, dictionaryId), 1);
        Teacher.increaseLearningUnit(db, dictionaryId);
        assertEquals(1, db.countEntriesByState(dictionaryId, LearningStage.INTRODUCING));
        assertEquals(1, db.countEntriesByState(dictionaryId, LearningStage.WAITING));
    }

    @Test
    public void anExactAnswerScoresAndAWrongOnePenalisesTheSimilarEntries() {
        Entry cat = add("cat", "кошка", "kæt", 3);
        Entry tomcat = add("cat", "кот", "kæt", 2);
        Entry dog = add("dog", "собака", "dɒɡ", 0);
        Entry bird = add("bird", "птица", "bɜːd", 5);
        // The task is built on cat, with cat and dog as its variants; tomcat and bird take part
        // only through the dictionary lookup.
        ChooseVariantTask task = new ChooseVariantTask(cat, false, false, false, Arrays.asList(cat, dog));

        // Word, definition and transcription all match cat, so only cat gains a point (3 to 4).
        // Tomcat shares the word but not the definition and stays at 2, and the day's statistics
        // record an interval of 1.
        assertTrue(task.findSimilarEntries("cat", "кошка", "kæt"));
        assertEquals(4, db.getEntry(cat.entryId).correctCount);
        assertEquals(2, db.getEntry(tomcat.entryId).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);

        // A wrong definition costs a point to both entries that share the word and transcription,
        // cat 4 to 3 and tomcat 2 to 1, while dog at 0 and the unrelated bird are unchanged and
        // the statistics stay at 1.
        assertFalse(task.findSimilarEntries("cat", "собака", "kæt"));
        assertEquals(3, db.getEntry(cat.entryId).correctCount);
        assertEquals(1, db.getEntry(tomcat.entryId).correctCount);
        assertEquals(0, db.getEntry(dog.entryId).correctCount);
        assertEquals(5, db.getEntry(bird.entryId).correctCount);
        assertEquals(1, db.getStatisticsByDate(today()).intervalDays);

        // Without a word and a transcription only the definition is compared.
        assertFalse(task.findSimilarEntries(null, "рыба", null));
        assertEquals(5, db.getEntry(bird.entryId).correctCount);
    }

    @Test
    public void mutationsSwapALetterSeenInTheLanguageKeepingCaseAndArticleType() {
        add("cat", "кошка", null, 0);
        add("cut", "резать", null, 0);
        // Seed 1 makes the letter choice repeatable, and cat and cut in the dictionary supply the
        // language's letters.
        WordMixer mixer = new WordMixer();
        mixer.random = new Random(1);
        // The case of the input carries over to the mutated word, and the two-letter word comes
        // back unchanged.
        assertEquals("cut", mixer.mutate(Locale.ENGLISH, "cat"));
        assertEquals("CUT", mixer.mutate(Locale.ENGLISH, "CAT"));
        assertEquals("at", mixer.mutate(Locale.ENGLISH, "at"));
        // Over ten tries the article stays, "a" may become "an", and the noun is either left as it
        // is or mutated to cut.
        for (int i = 0; i < 10; i++) {
            String definite = mixer.mutate(Locale.ENGLISH, "the cat");
            assertTrue(definite, definite.matches("the c[au]t"));
            String indefinite = mixer.mutate(Locale.ENGLISH, "a cat");
            assertTrue(indefinite, indefinite.matches("an? c[au]t"));
        }
    }

    /**
     * Rereads the stored entry after the update, so equals and contains in the tests compare what
     * the database holds.
     */
    private Entry add(String word, LearningStage stage, int score, boolean usable) {
        long id = db.createEntry(dictionaryId, word, word + " meaning", null, stage);
        Entry entry = db.getEntry(id);
        entry.correctCount = score;
        entry.canUse = usable;
        db.updateEntry(entry);
        return db.getEntry(id);
    }

    /**
     * Returns the in-memory entry, not a reread one; callers use only its entryId.
     */
    private Entry add(String word, String definition, String transcription, int score) {
        Entry entry = db.getEntry(db.createEntry(dictionaryId, word, definition, transcription, LearningStage.LEARNING));
        entry.correctCount = score;
        db.updateEntry(entry);
        return entry;
    }

    /**
     * Puts the entry straight into LEARNING with the given score, without going through Teacher.
     */
    private void learn(Entry entry, int score) {
        entry.stage = LearningStage.LEARNING;
        entry.correctCount = score;
        db.updateEntry(entry);
    }

    /** An entry of the dictionary after Teacher.updateEntryState with the answer. */
    private Entry state(LearningStage stage, int score, boolean correct) {
        // The entry is never saved, and canUse starts true so that a false afterwards can only
        // come from Teacher.
        Entry entry = new Entry();
        entry.dictionaryId = dictionaryId;
        entry.stage = stage;
        entry.correctCount = score;
        entry.canUse = true;
        Teacher.updateEntryState(entry, correct);
        return entry;
    }

}
