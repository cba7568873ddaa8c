/*
 * Picks vocabulary entries for drills and exams from the database and moves them between learning
 * stages. Selection is weighted by getWeight, so entries with a lower correctCount are drawn far
 * more often. getEntryToLearn draws the main entry, and getEntriesToLearn adds companions from the
 * same LEARNING pool, skipping entries already chosen. getEntryMutations builds fake variants of
 * one entry through the application's word mutator. The stage helpers write entries back through
 * DatabaseHelper, batching the updates in a transaction, while updateEntryState only changes the
 * object it is given. Every random choice goes through the shared public random field.
 */
package app.calendar;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.StudyMode;

import com.calvotix.cyderen.CyderenApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Teacher {
    static final String TAG = "cyderen.Teacher";

    /**
     * Correct answers an entry needs to be learned in learning mode, and also the exponent offset
     * in getWeight, so an entry at this count weighs 1.
     */
    private static final int DRILLED = 10;
    public static Random random = new Random();

    /**
     * Selects entries for exercises
     *
     * @param databaseHelper - the database helper
     * @param dictionaryId   - current dictionary key
     * @param entry          - the entry in current exercise
     * @return Entries for exercises.
     */
    public static List<Entry> getEntriesToLearn(DatabaseHelper databaseHelper, long dictionaryId, Entry entry) {
        // Returns the given entry plus up to four others from the LEARNING pool, shuffled. Each
        // extra is drawn with probability proportional to its weight among the entries not yet
        // taken.
        Log.d(TAG, "getEntriesToLearn: " + dictionaryId);
        List<Entry> entries = new ArrayList<>();
        entries.add(entry);
        // takenWeight tracks the weight already in the list, so each roll spans only the weight of
        // the entries still left.
        long takenWeight = Teacher.getWeight(entry.correctCount);
        Cursor entriesCursor = databaseHelper.getEntriesByState(dictionaryId, LearningStage.LEARNING);

        long sumOfWeights = 0;
        // The extras loop below adds at most count - 1 entries: count 3 gives two extras, count 5
        // gives four, and count 1 gives none.
        int count = entriesCursor.getCount();
        while (entriesCursor.moveToNext()) {
            Entry curEntry = databaseHelper.readEntry(entriesCursor);

            long curItemWeight = Teacher.getWeight(curEntry.correctCount);
            sumOfWeights += curItemWeight;
        }

        entriesCursor.moveToPosition(-1);

        for (int i = 0; i < 4; i++) {
            if (count - i - 1 <= 0) {
                break;
            }

            // Each pick rewinds the cursor to before its first row, so the walk restarts from the
            // top.
            entriesCursor.moveToPosition(-1);

            // The roll is scaled to the untaken weight, so a roll over an already chosen entry's
            // share can't happen.
            long dice = (long) (Teacher.random.nextDouble() * (sumOfWeights - takenWeight));
            Entry nextEntry = null;
            // Chosen entries are read but not subtracted, so only untaken entries can bring the
            // roll below zero. Example: taken A=4, untaken B=2 and C=1, roll range [0,3). A roll
            // of 1 stops at B (1-2=-1); a roll of 2 passes B (0) and stops at C.
            while (dice >= 0 && entriesCursor.moveToNext()) {
                nextEntry = databaseHelper.readEntry(entriesCursor);
                if (!entries.contains(nextEntry)) {
                    dice -= Teacher.getWeight(nextEntry.correctCount);
                }
            }

            entries.add(nextEntry);
            long nextEntryWeight = Teacher.getWeight(nextEntry.correctCount);
            takenWeight += nextEntryWeight;
        }

        entriesCursor.close();
        // Without the shuffle the given entry would always come first.
        Collections.shuffle(entries);
        return entries;
    }

    /**
     * Generates random mutations of the entry's word or transcription.
     *
     * @param entry - the current word
     * @return list of entries containing both the input and the mutations of the input
     */
    public static List<Entry> getEntryMutations(Locale locale, Entry entry) {
        // Collects up to four distinct mutations in at most ten tries, so fewer come back when the
        // mutator repeats itself. The result holds one to five entries, and the original is always
        // among them.
        Log.d(TAG, "getEntryMutations: " + entry.word);
        List<Entry> entries = new ArrayList<>();
        List<String> words = new ArrayList<>();

        int i = 0;
        int tryCounter = 0;
        while (i < 4 && tryCounter < 10) {
            tryCounter++;

            String mutation;
            // Asian locales mutate the transcription and keep the word; other locales mutate the
            // word and keep the transcription. The same test below decides which field receives the
            // mutation.
            if (LocaleUtils.isAsianLocale(locale)) {
                mutation = CyderenApplication.wordMutator.mutate(locale, entry.getTranscription());
            } else {
                mutation = CyderenApplication.wordMutator.mutate(locale, entry.word);
            }

            // words holds only mutations, so a repeated mutation is dropped and costs one try.
            if (!words.contains(mutation)) {
                Entry mutatedEntry = new Entry();
                if (LocaleUtils.isAsianLocale(locale)) {
                    mutatedEntry.word = entry.word;
                    mutatedEntry.setTranscription(mutation);
                } else {
                    mutatedEntry.word = mutation;
                    mutatedEntry.setTranscription(entry.getTranscription());
                }
                // Mutated copies get only word, transcription and definition; every other field
                // keeps the value a new Entry starts with.
                mutatedEntry.definition = entry.definition;
                entries.add(mutatedEntry);
                words.add(mutation);
                i++;
            }
        }

        entries.add(entry);
        Collections.shuffle(entries);
        return entries;
    }

    /**
     * Selects entry to be learned
     *
     * @param databaseHelper
     * @param dictionaryId   - current dictionary key
     * @return next learning unit for exercise
     */
    public static Entry getEntryToLearn(DatabaseHelper databaseHelper, long dictionaryId) {
        // Weighted draw over the usable LEARNING entries; returns null when there are none.
        Log.d(TAG, "getEntryToLearn: " + dictionaryId);
        Entry entry = null;
        Cursor usableEntries = databaseHelper.getUsableEntries(dictionaryId, LearningStage.LEARNING, true);
        int usableEntriesCount = usableEntries.getCount();
        if (usableEntriesCount > 0) {
            long sumOfWeights = 0;
            while (usableEntries.moveToNext()) {
                entry = databaseHelper.readEntry(usableEntries);
                long curItemWeight = Teacher.getWeight(entry.correctCount);
                sumOfWeights += curItemWeight;
            }

            usableEntries.moveToPosition(-1);
            // Example: weights 1024 and 4 give sumOfWeights 1028. A roll below 1024 ends on the
            // first entry, and a roll from 1024 to 1027 ends on the second.
            long dice = (long) (Teacher.random.nextDouble() * sumOfWeights);
            while (dice >= 0 && usableEntries.moveToNext()) {
                entry = databaseHelper.readEntry(usableEntries);
                dice -= Teacher.getWeight(entry.correctCount);
            }
        }
        usableEntries.close();

        return entry;
    }

    /**
     * True only for Asian locales where every entry has a non-empty transcription, and then only on
     * a coin flip. An empty list in an Asian locale still gets the coin flip.
     */
    public static boolean allowsReversal(Dictionary dictionary, List<Entry> entries) {
        if (!LocaleUtils.isAsianLocale(dictionary.locale))
            return false;

        boolean allEntriesHaveTranscription = true;

        for (Entry entry : entries) {
            if (TextUtils.isEmpty(entry.getTranscription())) {
                allEntriesHaveTranscription = false;
            }
        }

        // If we can't reverse all entries, we can't swap them randomly
        return allEntriesHaveTranscription && Teacher.random.nextBoolean();
    }

    /**
     * Updates Entry's LearningStage value depending on result of exercise
     *
     * @param entry     - updating entry
     * @param isCorrect - true if the result was correct, false otherwise
     */
    public static void updateEntryState(Entry entry, boolean isCorrect) {
        // Only the passed entry's fields change; nothing here saves it. correctCount is read, not
        // incremented, here, and isCorrect matters only in exam mode.
        DatabaseHelper db = CyderenApplication.database;
        Dictionary dictionary = db.getDictionary(entry.dictionaryId);

        // Every answer marks the entry as used, whatever the result.
        entry.canUse = false;
        // The first learning-mode answer promotes an introduced entry and restarts its count at 0,
        // which gives it the top weight of 1024.
        if ((dictionary.mode == StudyMode.LEARNING) && (entry.stage == LearningStage.INTRODUCING)) {
            entry.stage = LearningStage.LEARNING;
            entry.correctCount = 0;
        }

        // A mode matched by neither case keeps correctNeeded at 0, so any non-negative count
        // counts as learned.
        long correctNeeded = 0;
        switch (dictionary.mode) {
            case EXAMINING:
                correctNeeded = 1;
                break;
            case LEARNING:
                correctNeeded = DRILLED;
                break;
        }

        // Learned entries are pinned to DRILLED, which gives weight 1.
        if (entry.correctCount >= correctNeeded) {
            entry.stage = LearningStage.LEARNED;
            entry.correctCount = DRILLED;
        }

        // A wrong exam answer sends the entry back to WAITING, even if it was marked LEARNED just
        // above.
        if ((dictionary.mode == StudyMode.EXAMINING) && !isCorrect) {
            entry.stage = LearningStage.WAITING;
        }
    }

    /**
     * Weight halves with each correct answer: score 0 gives 1024, 8 gives 4 and 10 gives 1.
     * Negative scores give more, e.g. -1 gives 2048. Above 10 the fractional power truncates to 0,
     * so such entries add nothing to the draw totals.
     */
    public static long getWeight(long score) {
        return (long) Math.pow(2, DRILLED - score);
    }

    public static void setAllEntriesWaiting(DatabaseHelper databaseHelper, long dictionaryId) {
        Log.d(TAG, "setAllEntriesWaiting: " + dictionaryId);

        // Resets every entry of the dictionary to WAITING with count 0 and canUse true, with all
        // updates inside one transaction.
        Cursor entriesCursor = databaseHelper.getAllEntries(dictionaryId);
        databaseHelper.beginTransaction();
        while (entriesCursor.moveToNext()) {
            Entry curEntry = databaseHelper.readEntry(entriesCursor);

            curEntry.stage = LearningStage.WAITING;
            curEntry.correctCount = 0;
            curEntry.canUse = true;

            databaseHelper.updateEntry(curEntry);
        }

        entriesCursor.close();
        databaseHelper.markTransactionSuccessful();
        databaseHelper.endTransaction();
    }

    /**
     * Sets canUse on every LEARNING entry of the dictionary, in one transaction.
     */
    public static void setLearningEntriesCanUse(DatabaseHelper databaseHelper, long dictionaryId) {
        Log.d(TAG, "setLearningEntriesCanUse: " + dictionaryId);

        // Only canUse changes; stage and correctCount stay as they are.
        Cursor entriesCursor = databaseHelper.getEntriesByState(dictionaryId, LearningStage.LEARNING);
        databaseHelper.beginTransaction();
        while (entriesCursor.moveToNext()) {
            Entry curEntry = databaseHelper.readEntry(entriesCursor);
            curEntry.canUse = true;
            databaseHelper.updateEntry(curEntry);
        }

        entriesCursor.close();
        databaseHelper.markTransactionSuccessful();
        databaseHelper.endTransaction();
    }

    /**
     * Moves waiting entries to the introducing stage while fewer than two entries
     * are badly learned or being introduced.
     */
    public static void increaseLearningUnit(DatabaseHelper databaseHelper, long dictionaryId) {
        // Keeps the pool of new material at two: weak entries (LEARNING, not hidden, score below
        // 2) plus INTRODUCING ones.
        Log.d(TAG, "increaseLearningUnit: " + dictionaryId);

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.d("cyderen.DatabaseHelper",
                "countBadlyLearnedWords: SELECT COUNT(1) FROM entries WHERE dictionaryId=? AND score<? AND state=? AND hidden=0, "
                + dictionaryId);
        // The count query runs straight on the writable database, with the threshold 2 and the
        // stage name passed as bound arguments.
        Cursor countCursor = db.rawQuery("SELECT COUNT(1) FROM entries WHERE dictionaryId=? AND score<? AND state=? AND hidden=0",
                new String[]{String.valueOf(dictionaryId), String.valueOf(2), LearningStage.LEARNING.name()});
        long badlyLearnedCount;
        // An empty result counts as zero.
        if (countCursor.moveToFirst()) {
            badlyLearnedCount = countCursor.getLong(0);
        } else {
            badlyLearnedCount = 0;
        }
        countCursor.close();

        long introducingCount = databaseHelper.countEntriesByState(dictionaryId, LearningStage.INTRODUCING);
        // Example: one weak entry and none introducing asks for 2 - 1 - 0 = 1 random WAITING
        // entry. At two or more, nothing is added.
        if (badlyLearnedCount + introducingCount < 2) {
            Cursor waitingCursor = databaseHelper.getRandomEntries(dictionaryId, LearningStage.WAITING,
                    2 - badlyLearnedCount - introducingCount, true);
            while (waitingCursor.moveToNext()) {
                Entry curEntry = databaseHelper.readEntry(waitingCursor);
                // Only the stage changes here; updateEntryState resets correctCount when the entry
                // is first answered in learning mode.
                curEntry.stage = LearningStage.INTRODUCING;
                databaseHelper.updateEntry(curEntry);
            }
            waitingCursor.close();
        }
    }

    public static Entry getEntryToIntroduce(DatabaseHelper databaseHelper, long dictionaryId) {
        Log.d(TAG, "getEntryToIntroduce: " + dictionaryId);

        // Asks for one random INTRODUCING entry; null when none remain.
        Cursor entriesCursor = databaseHelper.getRandomEntries(dictionaryId, LearningStage.INTRODUCING, 1L, true);
        Entry entry = null;
        if (entriesCursor.moveToNext()) {
            entry = databaseHelper.readEntry(entriesCursor);
        }
        entriesCursor.close();

        return entry;
    }

    public static Entry getEntryToExaminate(DatabaseHelper databaseHelper, long dictionaryId) {
        Log.d(TAG, "getEntryToExaminate: " + dictionaryId);

        Cursor usableEntries = databaseHelper.getUsableEntries(dictionaryId, LearningStage.LEARNING, true);
        int count = usableEntries.getCount();
        Entry entry = null;
        // Uniform draw, unlike getEntryToLearn: weights play no part here. A failed moveToPosition
        // also leaves the result null.
        if (count > 0 && usableEntries.moveToPosition(Teacher.random.nextInt(count))) {
            entry = databaseHelper.readEntry(usableEntries);
        }
        usableEntries.close();

        return entry;
    }
}
