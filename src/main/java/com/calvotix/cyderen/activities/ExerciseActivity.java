/*
 * Runs a single vocabulary exercise card, as an abstract screen whose subclasses supply the layout
 * and the answer controls. onCreate reads the task from the intent or the saved state and loads
 * its dictionary. It then calls setLayout, binds the views from one or two card layouts, loads the
 * card, fills it, and loads its usages. It then installs the exam tap handler, calls setupVariants
 * and applies the font, in that order. Answers end through finishAfterSpeech, which waits for any
 * speech and then starts the next exercise for the same dictionary. Subclass code shares
 * currentCard, wordFirst, usageAdapter and analyticsParams with this class.
 */
package com.calvotix.cyderen.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.calendar.DatabaseHelper;
import app.calendar.LocaleUtils;
import app.calendar.Speech;
import app.calendar.Teacher;
import app.calendar.TeacherHelper;
import app.vocabulary.Caption;
import app.vocabulary.Dictionary;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;
import app.vocabulary.StudyMode;
import app.vocabulary.exercise.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity describing exercise notion
 */
public abstract class ExerciseActivity extends ThemedActivity {
    /**
     * Set in onCreate from the application-wide CyderenApplication.database; used for dictionary
     * lookups, counts, usage cursors and entry updates.
     */
    public DatabaseHelper dbHelper;
    /**
     * Stored under the key "EXERCISE" by onSaveInstanceState and read back in onCreate, so the
     * task, with any changes made to it, survives recreation.
     */
    public Task exercise;
    /**
     * Set by loadCurrentCard; while it is null, updateCard, updateLearningCard and the exam tap do
     * nothing, and reloadUsages queries entry id 0.
     */
    public Entry currentCard = null;
    public Dictionary dictionary;

    public TextView definitionTextView;
    public TextView wordTextView;
    public View transcriptionLayout;
    public TextView transcriptionTextView;
    public View speakButton;
    public View cardLayout;
    public ListView usagesListView;
    public View cardLayout2;
    public boolean wordFirst = true;
    /**
     * Filled once at the end of onCreate; each answer path then puts "Correct" into the same map
     * just before logging "Finish exercise".
     */
    public Map<String, String> analyticsParams = new HashMap<String, String>();

    public SimpleCursorAdapter usageAdapter;
    public ProgressBar progressBar;

    /**
     * Only in exam mode does tapping the card count as a wrong answer: it logs, marks the entry
     * through Teacher.updateEntryState(false), saves it and finishes. In other modes the card gets
     * no click listener here.
     */
    public void setupFinishListener() {
        if (exercise.exam) {
            cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentCard != null) {
                        analyticsParams.put("Correct", "No");
                        Analytics.logEvent("Finish exercise", analyticsParams);
                        Teacher.updateEntryState(currentCard, false);
                        dbHelper.updateEntry(currentCard);

                        finishAfterSpeech();
                    }
                }
            });
        }
    }

    /**
     * Called from onCreate after the card is filled and the exam listener is set.
     */
    public abstract void setupVariants();

    /**
     * Called in onCreate before any findViewById, so it must set a content view that has
     * progressBar and cardLinearLayout with their child ids.
     */
    public abstract void setLayout();

    /**
     * Enlarges only the side that shows the word, and only for locales listed by
     * LocaleUtils.getAsianLocales. For example, a 40px size becomes 44px. A second call would grow
     * it again, so onCreate runs it once.
     */
    public void applyFont() {
        if (LocaleUtils.getAsianLocales().contains(dictionary.locale)) {
            if (exercise.reverse) {
                if (definitionTextView != null) {
                    if (CyderenApplication.customTypeface != null) {
                        definitionTextView.setTypeface(CyderenApplication.customTypeface);
                    }
                    definitionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, definitionTextView.getTextSize() * 1.1f);
                }
            } else {
                if (CyderenApplication.customTypeface != null) {
                    wordTextView.setTypeface(CyderenApplication.customTypeface);
                }
                wordTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, wordTextView.getTextSize() * 1.1f);
            }
        }
    }

    /**
     * With the adapter mapping only the "text" column to usageTextView, the binder runs once per
     * row and chooses one half of the caption. onCreate calls it with false before the first
     * usages are loaded.
     */
    public void bindUsages(final boolean wordShown) {
        // wordFirst is read by updateCard and updateLearningCard: while it is true and
        // useTranscription is set, the word is not written to the card.
        wordFirst = true;
        if (usagesListView != null) {
            // Определяем нужен нам перевод или текст
            usageAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Each row is decoded into a Caption by dbHelper.readUsage rather than read
                    // from the mapped column.
                    Caption caption = dbHelper.readUsage(cursor);

                    // Parsed as (!wordShown) == reverse, so the text shows when exactly one of
                    // wordShown and reverse is true. When the title branch is skipped because
                    // useTranscription is set, the view is not set by this binder.
                    boolean showText = !wordShown == exercise.reverse;

                    if (showText) {
                        ((TextView) view).setText(caption.text);
                    } else {
                        if (!exercise.useTranscription) {
                            ((TextView)view).setText(caption.title);
                        }
                    }

                    // Returning true stops SimpleCursorAdapter from also binding the raw "text"
                    // column over this view.
                    return true;
                }
            });
        }
    }

    /**
     * Shows both halves of each usage, as "text — title" in reverse mode and as Caption.toString
     * otherwise. It does nothing in exam mode, where no list exists.
     */
    public void bindUsagesPlain() {
        wordFirst = false;
        if (usagesListView != null &&
                !exercise.exam) {
            usageAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    Caption caption = dbHelper.readUsage(cursor);
                    if (exercise.reverse) {
                        // Всегда показываем перевод

                        ((TextView)view).setText(caption.text + " — " +caption.title);
                    }
                    else {
                        ((TextView)view).setText(caption.toString());
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Данные
        if (savedInstanceState == null)
            exercise = (Task)getIntent().getSerializableExtra("EXERCISE");
        else
            exercise = (Task)savedInstanceState.getSerializable("EXERCISE");
        // Every later step reads the task, so a screen opened without one fails at once.
        if (exercise == null) throw new IllegalArgumentException("Should pass EXERCISE");

        this.dbHelper = CyderenApplication.database;
        // The dictionary is needed by the title, the progress bar, the font and the speech calls,
        // so it must load before setLayout's views are used.
        this.dictionary = dbHelper.getDictionary(exercise.entry.dictionaryId);

        // View
        setLayout();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getTitle() + " — " + dictionary.getTitle());

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Learning mode counts the summed entry scores from updateProgress, so the maximum is ten
        // times the entry count; for example, 25 entries give a maximum of 250.
        if (dictionary.mode == StudyMode.LEARNING)
            progressBar.setMax((int)dbHelper.countEntries(dictionary.dictionaryKey) * 10);
        else
            progressBar.setMax((int)dbHelper.countEntries(dictionary.dictionaryKey));
        // Runs before the card views are bound; it touches only progressBar and the database.
        updateProgress();

        cardLayout = findViewById(R.id.cardLinearLayout);
        wordTextView = (TextView) cardLayout.findViewById(R.id.wordTextView);
        transcriptionLayout = cardLayout.findViewById(R.id.transcriptionLinearLayout);
        transcriptionTextView = (TextView) cardLayout.findViewById(R.id.transcriptionTextView);
        speakButton = cardLayout.findViewById(R.id.speakButton);
        // With exam set, usagesListView stays null, so no usage adapter is created and
        // the usage methods do nothing.
        if (!exercise.exam)
            usagesListView = (ListView) cardLayout.findViewById(R.id.usagesListView);

        cardLayout2 = findViewById(R.id.cardLinearLayout2);
        // Single-card layouts take definitionTextView from the activity. Two-card layouts reuse
        // the same ids inside the second card, and in reverse mode the transcription and speak
        // controls move to that card, where updateLearningCard writes the word.
        if (cardLayout2 == null) {
            definitionTextView = (TextView) findViewById(R.id.definitionTextView);
        } else {
            definitionTextView = (TextView) cardLayout2.findViewById(R.id.wordTextView);
            if (exercise.reverse) {
                transcriptionLayout = cardLayout2.findViewById(R.id.transcriptionLinearLayout);
                transcriptionTextView = (TextView) cardLayout2.findViewById(R.id.transcriptionTextView);
                speakButton = cardLayout2.findViewById(R.id.speakButton);
            }
        }

        // Must precede updateCard and reloadUsages, which both read currentCard.
        loadCurrentCard();

        if (usagesListView != null) {
            // Starts with no cursor; reloadUsages supplies the first one.
            this.usageAdapter = new SimpleCursorAdapter(this,
                    R.layout.usage_item,
                    null,
                    new String[]{"text"},
                    new int[]{R.id.usageTextView}, 0);

            bindUsages(false);
            usagesListView.setAdapter(usageAdapter);
        }

        updateCard();

        reloadUsages();

        setupFinishListener();
        setupVariants();
        applyFont();

        // Text-to-Speech
        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Speech.speak(dictionary.locale, currentCard.word);
            }
        });

        speakButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // XOR flips the application-wide autoSpeak flag, so the choice carries over to
                // later exercises; the button's highlight shows the new state.
                CyderenApplication.autoSpeak ^= true;

                if (CyderenApplication.autoSpeak) {
                    Speech.speak(dictionary.locale, currentCard.word);
                    highlight(speakButton);
                }
                else
                    clearHighlight(speakButton);

                return true;
            }
        });

        // Lets the volume keys control the media stream that speech plays on.
        if (Speech.isLanguageAvailable(dictionary.locale)) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Analytics
        analyticsParams.put("Dictionary name", dictionary.getTitle());
        // The locale can be null here, so it is added only when present.
        if (dictionary.locale != null)
            analyticsParams.put("Language", dictionary.locale.toString());
        analyticsParams.put("Type", exercise.exam ? "Exam" : "Learning");
        analyticsParams.put("Exercise", exercise.getTitle());
        analyticsParams.put("Word", exercise.entry.word);
        analyticsParams.put("Definition", exercise.entry.definition);
        analyticsParams.put("Reversed", Boolean.toString(exercise.reverse));
    }

    // ---------------------------------------------------------------------------------------------
    // Menu
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through Up finishes with no result and starts no next exercise, unlike
                // finishWithResult.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("EXERCISE", exercise);
    }

    /**
     * Subclasses may override this to choose another card; the base uses the task's own entry.
     */
    public void loadCurrentCard() {
        currentCard = exercise.entry;
    }

    /**
     * In reverse mode only the definition is written, and the transcription and speak controls are
     * untouched. Otherwise the word is written unless wordFirst holds it back, bracketed
     * transcription shows when it is non-empty, and the speak button shows when speech supports
     * the locale. Views are only made visible here; clearCard hides them.
     */
    public void updateCard() {
        if (currentCard == null)
            return;

        if (exercise.reverse) {
            wordTextView.setText(currentCard.definition);
        } else {
            if (!exercise.useTranscription || !wordFirst)
                wordTextView.setText(currentCard.word);

            String transcription = currentCard.getTranscription();
            if (!TextUtils.isEmpty(transcription)) {
                transcriptionTextView.setText(Entry.addBrackets(transcription));
                transcriptionTextView.setVisibility(View.VISIBLE);
                transcriptionLayout.setVisibility(View.VISIBLE);
            }

            if (Speech.isLanguageAvailable(dictionary.locale)) {
                speakButton.setVisibility(View.VISIBLE);
                transcriptionLayout.setVisibility(View.VISIBLE);

                if (CyderenApplication.autoSpeak) {
                    Speech.speak(dictionary.locale, currentCard.word);
                    highlight(speakButton);
                }
            }
        }
    }

    /**
     * Fills the second side: in reverse mode it gets the word with the same transcription, speech
     * and autoSpeak steps as updateCard, and otherwise only the definition.
     */
    public void updateLearningCard() {
        if (currentCard == null)
            return;

        if (exercise.reverse) {
            if (!exercise.useTranscription || !wordFirst)
                definitionTextView.setText(currentCard.word);

            String transcription = currentCard.getTranscription();
            if (!TextUtils.isEmpty(transcription)) {
                transcriptionTextView.setText(Entry.addBrackets(transcription));
                transcriptionTextView.setVisibility(View.VISIBLE);
                transcriptionLayout.setVisibility(View.VISIBLE);
            }

            if (Speech.isLanguageAvailable(dictionary.locale)) {
                speakButton.setVisibility(View.VISIBLE);
                transcriptionLayout.setVisibility(View.VISIBLE);

                if (CyderenApplication.autoSpeak) {
                    Speech.speak(dictionary.locale, currentCard.word);
                    highlight(speakButton);
                }
            }
        } else {
            definitionTextView.setText(currentCard.definition);
        }
    }

    public void reloadUsages() {
        if (usagesListView != null)
            usageAdapter.changeCursor(dbHelper.getUsages(currentCard != null?currentCard.entryId:0, null));
    }

    public void highlight(View view) {
        // MULTIPLY with dark gray darkens the button's background drawable; clearHighlight removes
        // the filter.
        view.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
    }

    public void clearHighlight(View view) {
        view.getBackground().clearColorFilter();
    }

    /**
     * Empties both card sides, hides the transcription and speak controls, and detaches and closes
     * the usage cursor.
     */
    public void clearCard() {
        wordTextView.setText("");
        transcriptionTextView.setVisibility(View.GONE);
        speakButton.setVisibility(View.GONE);
        transcriptionLayout.setVisibility(View.GONE);
        definitionTextView.setText("");
        if (usageAdapter != null) {
            usageAdapter.changeCursor(null);
        }
    }

    public void finishWithResult() {
        // Detaches the speech progress listener, then starts the next exercise for the same
        // dictionary. It then returns RESULT_OK with DICTIONARY_ID to the caller and finishes this
        // screen.
        Speech.tts.setOnUtteranceProgressListener(null);

        TeacherHelper.startExercise(this, dbHelper, exercise.entry.dictionaryId);
        Intent intent = new Intent();
        intent.putExtra("DICTIONARY_ID", exercise.entry.dictionaryId);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void finishAfterSpeech() {
        // While speech is playing, the card is disabled and finishing waits for the utterance to
        // end. The callback is moved onto the UI thread before finishing; a screen the user has
        // already left starts no next exercise.
        if (Speech.tts.isSpeaking()) {
            disableCard();

            Speech.tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String s) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!isFinishing()) {
                                finishWithResult();
                            }
                        }
                    });
                }
            });
        }
        else {
            finishWithResult();
        }
    }

    public void disableCard() {
        // Subclasses extend this to also lock their answer controls while speech finishes.
        cardLayout.setEnabled(false);
    }

    /**
     * Learning mode shows the summed score of non-hidden entries, which matches the tenfold
     * maximum set in onCreate. Other modes show the entries not in the LEARNING stage; for
     * example, 20 entries with 5 still learning give 15 of 20.
     */
    public void updateProgress() {
        if (dictionary.mode == StudyMode.LEARNING) {
            // Sum of the scores of the dictionary's visible entries
            long dictionaryId = dictionary.dictionaryKey;
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            Log.d("cyderen.DatabaseHelper",
                    "countScore: SELECT SUM(score) FROM entries WHERE dictionaryId=? AND hidden=0, " + dictionaryId);
            Cursor cursor = database.rawQuery("SELECT SUM(score) FROM entries WHERE dictionaryId=? AND hidden=0",
                    new String[]{String.valueOf(dictionaryId)});
            // A query with no row yields 0, so the bar starts empty.
            long score = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
            cursor.close();
            progressBar.setProgress((int)score);
        }
        else
            progressBar.setProgress((int)(dbHelper.countEntries(dictionary.dictionaryKey) -
                    dbHelper.countEntriesByState(dictionary.dictionaryKey, LearningStage.LEARNING)));
    }
}
