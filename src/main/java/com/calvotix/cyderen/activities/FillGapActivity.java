/*
 * Runs a fill-in-the-blank exercise. The card shows a sentence with its gap tinted and its text
 * hidden, and the sentence's translation below it. Up to five buttons offer the distinct candidate
 * words. A tap checks the answer through findSimilarEntries. A right answer, or any answer in exam
 * mode, finishes after any speech; a wrong answer in learning mode disables that button and clears
 * its selected flag in the saved task.
 */
package com.calvotix.cyderen.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.calendar.LocaleUtils;
import app.calendar.Speech;
import app.vocabulary.Entry;
import app.vocabulary.exercise.CompleteSentenceTask;

import java.util.ArrayList;
import java.util.List;

public class FillGapActivity extends ExerciseActivity {
    /**
     * setupVariants fills these slots in order and hides those left over.
     */
    public final int[] variantIds = new int[]{
            R.id.variant0,
            R.id.variant1,
            R.id.variant2,
            R.id.variant3
            , R.id.variant4
    };

    @Override
    public void setLayout() {
        setContentView(R.layout.fill_gap);
    }

    @Override
    public void applyFont() {
        super.applyFont();

        if (LocaleUtils.getAsianLocales().contains(dictionary.locale)) {
            // Variant buttons get the larger font only in reverse mode without transcription.
            if (exercise.reverse && !exercise.useTranscription) {
                for (int variantId : variantIds) {
                    Button view = ((Button) findViewById(variantId));
                    if (view != null) {
                        if (CyderenApplication.customTypeface != null) {
                            view.setTypeface(CyderenApplication.customTypeface);
                        }
                        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * 1.1f);
                    }
                }
            }
        }
    }

    @Override
    public void setupVariants() {
        // Holds the words already placed; its size is also the index of the next free button.
        List<String> set = new ArrayList<String>();

        int i = 0;
        for (; i < ((CompleteSentenceTask) exercise).variants.size(); i++) {
            String variant = ((CompleteSentenceTask) exercise).variants.get(i).word;

            if (set.contains(variant))
                continue;

            // Buttons stay packed past skipped duplicates: for variants A, B, A, C, the word C (i=3)
            // goes to button 2.
            Button button = (Button) findViewById(variantIds[set.size()]);
            // The tag carries the Entry so the click handler can compare its word and find its
            // index in variants.
            button.setTag(((CompleteSentenceTask) exercise).variants.get(i));
            button.setText(variant);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String word = exercise.entry.word;
                    String transcription = exercise.entry.getTranscription();
                    String definition;
                    // Word and transcription always come from the exercise entry. Only the
                    // definition depends on the tapped button: the real one on a word match,
                    // empty otherwise.
                    if (((Entry) v.getTag()).word.equals(word))
                        definition = exercise.entry.definition;
                    else
                        definition = "";

                    // Correctness comes from findSimilarEntries, with an empty definition when the
                    // tapped word differs from the entry's word.
                    boolean correct = ((CompleteSentenceTask) exercise).findSimilarEntries(word,
                            definition,
                            transcription);

                    analyticsParams.put("Correct", correct ? "Yes" : "No");
                    Analytics.logEvent("Finish exercise", analyticsParams);

                    updateProgress();

                    // In exam mode any answer ends the exercise; in learning mode only a right one
                    // does.
                    if (correct || exercise.exam) {
                        // Speaks the tapped word only when the answer is right, autoSpeak is on,
                        // the mode is reverse and speech supports the locale; finishAfterSpeech
                        // then waits for it.
                        if (CyderenApplication.autoSpeak && exercise.reverse &&
                                dictionary.locale != null &&
                                Speech.isLanguageAvailable(dictionary.locale)) {
                            if (correct) {
                                Speech.speak(dictionary.locale, ((Entry) v.getTag()).word);
                            }
                        }

                        finishAfterSpeech();
                    } else {
                        v.setEnabled(false);

                        ((CompleteSentenceTask) exercise).selected[((CompleteSentenceTask) exercise).variants.indexOf((Entry) v.getTag())] = false;
                    }
                }
            });
            // Uses the original variant index i, not the button slot, to read the selected flag.
            button.setEnabled(((CompleteSentenceTask) exercise).selected[i]);
            set.add(variant);
        }
        for (i = set.size(); i < variantIds.length; i++) {
            Button button = (Button) findViewById(variantIds[i]);
            button.setVisibility(View.GONE );
            // In landscape, slots 2 and 4 also hide their parent view when unused.
            if ((i == 2 || i == 4) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ((View)button.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void disableCard() {
        super.disableCard();

        for (int id:variantIds) {
            Button button = (Button) findViewById(id);
            button.setEnabled(false);
        }
    }

    @Override
    public void updateCard() {
        SpannableString spannableString = new SpannableString(((CompleteSentenceTask)exercise).sentence.title);
        String string = ((CompleteSentenceTask)exercise).sentence.title;
        int start = string.indexOf("_____");
        int end = start + "_____".length();
        spannableString.setSpan(new BackgroundColorSpan(Color.argb(50, 255, 0, 0)),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.TRANSPARENT),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        wordTextView.setText(spannableString);

        transcriptionLayout.setVisibility(View.VISIBLE);
        transcriptionTextView.setVisibility(View.VISIBLE);
        transcriptionTextView.setText(((CompleteSentenceTask)exercise).sentence.text);
    }
}
