/*
 * Builds the next exercise for a dictionary and starts the activity that shows it. startExercise
 * reads the dictionary, asks getLearningExercise or getExamExercise according to its mode, looks
 * up the activity for the task's class in exerciseActivities, logs an analytics event and sends
 * the task as an intent extra. Both builders advance and save dictionary.iteration on every pass,
 * and the iteration picks one of six exercise types in blocks of ten, so the position in the cycle
 * carries over between calls. When a type can't be built for the drawn entry, the loop runs again
 * with the next iteration; learning mode also clears that entry's canUse.
 */
package app.calendar;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.util.DeckImportUtils;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.exercise.ChooseVariantTask;
import app.vocabulary.exercise.ComposeTask;
import app.vocabulary.exercise.CompleteSentenceTask;
import app.vocabulary.exercise.FindPairsTask;
import app.vocabulary.exercise.IntroduceTask;
import app.vocabulary.exercise.RememberWordTask;
import app.vocabulary.exercise.Task;
import app.analytics.core.Analytics;

import com.calvotix.cyderen.activities.ChooseVariantActivity;
import com.calvotix.cyderen.activities.ComposeEntryActivity;
import com.calvotix.cyderen.activities.FillGapActivity;
import com.calvotix.cyderen.activities.FindPairsActivity;
import com.calvotix.cyderen.activities.IntroduceEntryActivity;
import com.calvotix.cyderen.activities.ListDictionariesActivity;
import com.calvotix.cyderen.activities.RememberEntryActivity;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * App logic
 */
public class TeacherHelper {
    private static final String TAG = "cyderen.TeacherHelper";

    /**
     * Keyed by the task's exact runtime class and filled once in the static block. A task class
     * that isn't listed makes startExercise throw.
     */
    public static HashMap<Class, Class> exerciseActivities;

    /**
     * Returns true once an exercise activity has been started. It returns false when the
     * dictionary is missing or no exercise could be built, e.g. a learning dictionary with nothing
     * to introduce and no LEARNING entries.
     */
    public static boolean startExercise(Activity activity, DatabaseHelper database, long dictionaryId) {
        Log.d(TAG, "startActivity: " + dictionaryId);

        Task exercise = null;
        // Stays 0 for a mode matched by neither case, but exercise then stays null as well and
        // nothing starts.
        int requestCode = 0;
        Dictionary dictionary = database.getDictionary(dictionaryId);
        if (dictionary != null) {
            switch (dictionary.mode) {
                case EXAMINING:
                    exercise = TeacherHelper.getExamExercise(database, dictionary);
                    requestCode = ListDictionariesActivity.REQUEST_EXAM_RESULT;
                    break;
                case LEARNING:
                    exercise = TeacherHelper.getLearningExercise(database, dictionary);
                    requestCode = ListDictionariesActivity.REQUEST_LEARN_RESULT;
                    break;
            }

            if (exercise != null) {
                // The lookup uses getClass(), so a subclass of a listed task finds no activity.
                Class exerciseActivityClass = TeacherHelper.exerciseActivities.get(exercise.getClass());
                if (exerciseActivityClass == null) {
                    throw new IllegalStateException("Couldn't find activity for this exercise:" + exercise);
                }

                HashMap<String, String> properties = new HashMap<>();
                properties.put("Dictionary name", dictionary.getTitle());
                if (dictionary.locale != null) {
                    properties.put("Language", dictionary.locale.toString());
                }
                // The analytics label follows exercise.exam, not the dictionary mode.
                properties.put("Type", exercise.exam ? "Exam" : "Learning");
                properties.put("Exercise", exercise.getClass().getSimpleName());
                properties.put("Word", exercise.entry.word);
                properties.put("Definition", exercise.entry.definition);
                properties.put("Reversed", Boolean.toString(exercise.reverse));
                Analytics.logEvent("Start exercise", properties);

                Intent intent = new Intent(activity, exerciseActivityClass);
                intent.putExtra("EXERCISE", exercise);

                activity.startActivityForResult(intent, requestCode);
                // overridePendingTransition(0, 0) switches off the transition animation when an
                // exercise activity starts another activity of its own class.
                if (activity.getClass() == exerciseActivityClass) {
                    activity.overridePendingTransition(0, 0);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Introducing takes priority: while an INTRODUCING entry exists, it is returned before any
     * drill. Otherwise the loop advances iteration until some exercise can be built.
     */
    private static Task getLearningExercise(DatabaseHelper database, Dictionary dictionary) {
        Task exercise = null;
        Log.d(Teacher.TAG, "getLearningExercise: " + dictionary.dictionaryKey);

        // INTRODUCING entries are topped up first, so a fresh entry may be returned at once,
        // before any iteration is spent.
        Teacher.increaseLearningUnit(database, dictionary.dictionaryKey);
        Entry entryToIntroduce = Teacher.getEntryToIntroduce(database, dictionary.dictionaryKey);
        if (entryToIntroduce != null) {
            return new IntroduceTask(entryToIntroduce);
        }

        long learningCount = database.countEntriesByState(dictionary.dictionaryKey, LearningStage.LEARNING);
        Log.d(Teacher.TAG, "learningCount: " + learningCount);
        // Without LEARNING entries no drill can be built, so null is returned rather than entering
        // the loop.
        if (learningCount == 0) {
            return exercise;
        }

        outerloop:
        while (true) {
            // Increase iteration
            int iteration = ++dictionary.iteration;
            // Saving on every pass keeps the position in the six-type cycle across calls and
            // across failed attempts.
            database.updateDictionary(dictionary);
            Log.d(Teacher.TAG, "iteration: " + iteration);

            // Every 10 words update all learning_units
            if ((iteration % 10) == 0) {
                // canUse is restored for all LEARNING entries at each multiple of ten, i.e. when a
                // new exercise type begins.
                Teacher.setLearningEntriesCanUse(database, dictionary.dictionaryKey);
            }

            Entry entryToLearn = Teacher.getEntryToLearn(database, dictionary.dictionaryKey);

            // If there is no learning_units, increase interval size * 10
            if (entryToLearn == null) {
                // Jumps to the next multiple of ten, e.g. 37 becomes 40. This also moves to the
                // next exercise type; the canUse flags are then reset and the draw is retried.
                iteration = (iteration / 10 + 1) * 10;
                dictionary.iteration = iteration;
                database.updateDictionary(dictionary);

                Teacher.setLearningEntriesCanUse(database, dictionary.dictionaryKey);
                entryToLearn = Teacher.getEntryToLearn(database, dictionary.dictionaryKey);
            }

            // Ten iterations per type, six types: iterations 0 to 9 give 0 (remember), 10 to 19
            // give 1 (choose variant), and so on up to 50 to 59 giving 5 (complete sentence); at
            // 60 the cycle starts over at 0.
            int exerciseNumber = (iteration / 10) % 6;
            final List<Entry> entries;
            final boolean reverseEntries;
            final boolean allowEntryReversal;
            boolean selectNewEntries;
            switch (exerciseNumber) {
                case 0:
                    boolean chooseWordOrTrans = Teacher.random.nextBoolean();
                    List<Entry> singleEntry = new ArrayList<>();
                    singleEntry.add(entryToLearn);

                    // singleEntry exists only so that allowsReversal can check this one entry's
                    // transcription.
                    exercise = new RememberWordTask(entryToLearn, chooseWordOrTrans, Teacher.allowsReversal(dictionary, singleEntry), false);

                    break outerloop;
                case 1:
                    // Companions come from the weighted draw, so the list holds one to five
                    // entries, the drawn entry among them.
                    entries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entryToLearn);
                    reverseEntries = Teacher.random.nextBoolean();
                    allowEntryReversal = Teacher.allowsReversal(dictionary, entries);
                    exercise = new ChooseVariantTask(entryToLearn, reverseEntries, allowEntryReversal, false, entries);

                    break outerloop;
                case 2:
                    entries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entryToLearn);

                    // A pairs exercise counts as one iteration per entry. With five entries,
                    // iteration 23 is saved as 27, and the next pass starts at 28.
                    dictionary.iteration = iteration + entries.size() - 1;
                    database.updateDictionary(dictionary);

                    reverseEntries = Teacher.random.nextBoolean();
                    allowEntryReversal = Teacher.allowsReversal(dictionary, entries);
                    exercise = new FindPairsTask(entries, reverseEntries, allowEntryReversal, false);

                    break outerloop;
                case 3:
                    String composedText = entryToLearn.word;
                    boolean composeTranscription = false;

                    // The locale null check comes first because isAsianLocale gets the dictionary
                    // locale directly.
                    if (dictionary.locale != null && LocaleUtils.isAsianLocale(dictionary.locale) && !TextUtils.isEmpty(entryToLearn.getTranscription())) {
                        // If Asian dictionary - create task to compose the transcription
                        composedText = entryToLearn.getTranscription();
                        composeTranscription = true;
                    }

                    // Distinct characters are counted in the transcription when composing it, but
                    // the length limit below always checks the word.
                    HashMultiset<Character> frequency = HashMultiset.create(3);
                    char[] chars = composedText.toCharArray();
                    for (char character : chars) {
                        frequency.add(character, 1);
                    }

                    // Skip words made of a single distinct character or longer than 24 characters
                    if (frequency.entrySet().size() > 1 && entryToLearn.word.length() <= 24) {
                        exercise = new ComposeTask(entryToLearn, composeTranscription, false);
                        break outerloop;
                    }

                    // The entry doesn't suit composing; it is retired below and the loop tries
                    // again on the next iteration.
                    selectNewEntries = true;
                    break;
                case 4:
                    selectNewEntries = true;
                    // Needs a locale. Asian locales also need a transcription, because that is the
                    // field getEntryMutations changes for them.
                    if (dictionary.locale != null && (!LocaleUtils.isAsianLocale(dictionary.locale) || !TextUtils.isEmpty(entryToLearn.getTranscription()))) {
                        // When every mutation repeats, this list can hold only the original, which
                        // the distinct-value check below catches.
                        entries = Teacher.getEntryMutations(dictionary.locale, entryToLearn);
                        List<String> fieldValues = Lists.transform(entries, new ChosenFieldMapper(dictionary));
                        HashSet<String> fieldValuesSet = new HashSet<>(fieldValues);
                        // More than one distinct ChosenFieldMapper value is required; a single
                        // value means no variant differs from the answer, so the entry is retired.
                        if (fieldValuesSet.size() > 1) {
                            selectNewEntries = false;
                            // The reverse flag is always true here, and the third argument is true
                            // only for Asian locales.
                            exercise = new ChooseVariantTask(entryToLearn, true,
                                    LocaleUtils.isAsianLocale(dictionary.locale), false, entries);
                        }
                    }

                    if (selectNewEntries) {
                        break;
                    } else {
                        break outerloop;
                    }
                case 5:
                    // Each caption returned for the entry's id is a candidate sentence with the
                    // entry's word blanked out.
                    List<Caption> examples = DeckImportUtils.getCardsForNote(entryToLearn.entryId, database);
                    List<Caption> finalExamples = new ArrayList<>();

                    for (Caption example : examples) {
                        String curCaptionText = example.title;

                        // Asian locales match the word anywhere in the caption. Others need word
                        // boundaries, so "cat" matches in "a cat sat" but not in "category".
                        // Pattern.quote makes the word match literally.
                        if (dictionary.locale != null && LocaleUtils.isAsianLocale(dictionary.locale)) {
                            if (curCaptionText.matches(".*" + Pattern.quote(entryToLearn.word) + ".*")) {
                                // Every occurrence is blanked, and the caption's title is changed
                                // in place on the object from the list.
                                example.title = curCaptionText.replaceAll(Pattern.quote(entryToLearn.word), "_____");
                                finalExamples.add(example);
                            }
                        } else {
                            if (curCaptionText.matches(".*\\b" + Pattern.quote(entryToLearn.word) + "\\b.*")) {
                                example.title = curCaptionText.replaceAll("\\b" + Pattern.quote(entryToLearn.word) + "\\b", "_____");
                                finalExamples.add(example);
                            }
                        }
                    }

                    if (finalExamples.size() > 0) {
                        Caption chosenExample = finalExamples.get(Teacher.random.nextInt(finalExamples.size()));
                        // The sentence task also gets its companion entries from the weighted
                        // draw.
                        List<Entry> similarEntries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entryToLearn);
                        exercise = new CompleteSentenceTask(entryToLearn, chosenExample, false, similarEntries);
                        break outerloop;
                    } else {
                        selectNewEntries = true;
                        break;
                    }
                default:
                    // Reachable only when iteration is negative, since the remainder is then
                    // negative.
                    throw new IllegalStateException("No exercise for current iteration");
            }

            // Make sure that this entry cannot be used for exercises again
            if (selectNewEntries) {
                // Saves canUse false on the entry that failed its type; setLearningEntriesCanUse
                // restores it at the next multiple of ten.
                entryToLearn.canUse = false;
                database.updateEntry(entryToLearn);
            }
        }
        return exercise;
    }

    /**
     * Unlike learning mode, no entries are introduced and canUse flags are never reset. Each
     * iteration draws an entry uniformly.
     */
    private static Task getExamExercise(DatabaseHelper database, Dictionary dictionary) {
        // Exam mode introduces no entries and never resets canUse. Each pass draws an entry
        // uniformly, and a type that can't be built just moves on to the next iteration with a
        // fresh draw.
        Task exercise = null;
        Log.d(Teacher.TAG, "getExamExercise: " + dictionary.dictionaryKey);

        long learningCount = database.countEntriesByState(dictionary.dictionaryKey, LearningStage.LEARNING);
        Log.d(Teacher.TAG, "learningCount: " + learningCount);
        // Same guard as learning mode: with no LEARNING entries, null is returned.
        if (learningCount == 0) {
            return exercise;
        }

        outerloop:
        while (true) {
            int iteration = ++dictionary.iteration;
            database.updateDictionary(dictionary);
            Log.d(Teacher.TAG, "iteration: " + iteration);

            // No entry is retired in this loop, so the same entry may be drawn again on the next
            // pass.
            Entry entry = Teacher.getEntryToExaminate(database, dictionary.dictionaryKey);

            int exerciseNumber = (iteration / 10) % 6;
            switch (exerciseNumber) {
                case 0:
                    boolean chooseWordOrTrans = Teacher.random.nextBoolean();
                    List<Entry> singleEntry = new ArrayList<>();
                    singleEntry.add(entry);

                    exercise = new RememberWordTask(entry, chooseWordOrTrans, Teacher.allowsReversal(dictionary, singleEntry), true);

                    break outerloop;
                case 1:
                    List<Entry> entries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entry);
                    boolean reverseEntries = Teacher.random.nextBoolean();

                    // More than one distinct FlagFieldMapper value among the candidates is
                    // required before the task is built; otherwise this pass is skipped.
                    List<Boolean> distinct = Lists.transform(entries, new FlagFieldMapper(reverseEntries));
                    HashSet<Boolean> distinctSet = new HashSet<>(distinct);
                    if (distinctSet.size() > 1) {
                        exercise = new ChooseVariantTask(entry, reverseEntries, Teacher.allowsReversal(dictionary, entries), true, entries);

                        break outerloop;
                    }
                    break;
                case 2:
                    entries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entry);
                    // A single entry can't form pairs, so at least two are needed here.
                    if (entries.size() > 1) {
                        // Same accounting as learning mode: one iteration per entry in the pairs
                        // exercise.
                        dictionary.iteration = iteration + entries.size() - 1;
                        database.updateDictionary(dictionary);

                        exercise = new FindPairsTask(entries, Teacher.random.nextBoolean(), Teacher.allowsReversal(dictionary, entries), true);

                        break outerloop;
                    }
                    break;
                case 3:
                    String composedText = entry.word;
                    boolean composeTranscription = false;

                    if (dictionary.locale != null && LocaleUtils.isAsianLocale(dictionary.locale) && !TextUtils.isEmpty(entry.getTranscription())) { // If Asian dictionary - create task to compose the transcription
                        composedText = entry.getTranscription();
                        composeTranscription = true;
                    }

                    HashMultiset<Character> frequency = HashMultiset.create(3);
                    char[] chars = composedText.toCharArray();
                    for (char character : chars) {
                        frequency.add(character, 1);
                    }

                    // Skip words made of a single distinct character or longer than 24 characters
                    if (frequency.entrySet().size() > 1 && entry.word.length() <= 24) {
                        exercise = new ComposeTask(entry, composeTranscription, true);

                        break outerloop;
                    }
                    break;
                case 4:
                    if (dictionary.locale != null && (!LocaleUtils.isAsianLocale(dictionary.locale) || !TextUtils.isEmpty(entry.getTranscription()))) {
                        entries = Teacher.getEntryMutations(dictionary.locale, entry);
                        // Uses LanguageFieldMapper, where learning mode uses ChosenFieldMapper,
                        // for the distinct-value check.
                        List<String> fieldValues = Lists.transform(entries, new LanguageFieldMapper(dictionary));
                        HashSet<String> fieldValuesSet = new HashSet<>(fieldValues);
                        if (fieldValuesSet.size() > 1) {
                            exercise = new ChooseVariantTask(entry, true, LocaleUtils.isAsianLocale(dictionary.locale), true, entries);

                            break outerloop;
                        }
                    }
                    break;
                case 5:
                    List<Caption> examples = DeckImportUtils.getCardsForNote(entry.entryId, database);
                    List<Caption> finalExamples = new ArrayList<>();

                    for (Caption example : examples) {
                        String curCaptionText = example.title;

                        if (dictionary.locale != null && LocaleUtils.isAsianLocale(dictionary.locale)) {
                            if (curCaptionText.matches(".*" + Pattern.quote(entry.word) + ".*")) {
                                example.title = curCaptionText.replaceAll(Pattern.quote(entry.word), "_____");
                                finalExamples.add(example);
                            }
                        } else {
                            if (curCaptionText.matches(".*\\b" + Pattern.quote(entry.word) + "\\b.*")) {
                                example.title = curCaptionText.replaceAll("\\b" + Pattern.quote(entry.word) + "\\b", "_____");
                                finalExamples.add(example);
                            }
                        }
                    }

                    if (finalExamples.size() > 0) {
                        Caption chosenExample = finalExamples.get(Teacher.random.nextInt(finalExamples.size()));
                        entries = Teacher.getEntriesToLearn(database, dictionary.dictionaryKey, entry);

                        // More than one distinct DefaultFieldMapper value among the companions is
                        // required before the sentence task is built.
                        List<Long> exampleFilter = Lists.transform(entries, new DefaultFieldMapper());
                        HashSet<Long> filterSet = new HashSet<>(exampleFilter);

                        if (filterSet.size() > 1) {
                            exercise = new CompleteSentenceTask(entry, chosenExample, true, entries);

                            break outerloop;
                        }
                    }
                    break;
                default:
                    // Reachable only with a negative iteration, since the remainder is then
                    // negative.
                    throw new IllegalStateException("No exercise for current iteration");
            }
        }

        return exercise;
    }

    /*
    * Maps exercise classes to the activities that run them
    * */
    static {
        // Six task types, each mapped to one activity. Every task built in this class is among
        // them, and IntroduceTask comes only from learning mode.
        exerciseActivities = new HashMap<>();
        exerciseActivities.put(IntroduceTask.class, IntroduceEntryActivity.class);
        exerciseActivities.put(RememberWordTask.class, RememberEntryActivity.class);
        exerciseActivities.put(ChooseVariantTask.class, ChooseVariantActivity.class);
        exerciseActivities.put(FindPairsTask.class, FindPairsActivity.class);
        exerciseActivities.put(ComposeTask.class, ComposeEntryActivity.class);
        exerciseActivities.put(CompleteSentenceTask.class, FillGapActivity.class);
    }
}
