/*
 * Runs a multiple-choice exercise: each variant of a ChooseVariantTask goes onto one of up to five
 * buttons, and duplicate texts and leftover buttons are hidden. A tap builds the search fields
 * from the question entry and the tapped variant and lets the task judge correctness. It then logs
 * the result and updates progress. A correct answer, or any answer in exam mode, ends the
 * exercise, optionally speaking the word; a wrong one disables that button and clears the
 * variant's selected flag so it stays disabled when the buttons are set up again.
 */
package com.calvotix.cyderen.activities;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.analytics.core.Analytics;
import app.calendar.LocaleUtils;
import app.calendar.Speech;
import app.vocabulary.Entry;
import app.vocabulary.exercise.ChooseVariantTask;

import java.util.ArrayList;

public class ChooseVariantActivity extends ExerciseActivity {
	
	/**
	 * filledButtons indexes this array, so at most five distinct variant texts can be placed.
	 */
	public int[] variantButtonIds = {
			R.id.variant0,
			R.id.variant1,
			R.id.variant2,
			R.id.variant3,
            R.id.variant4
	};

	@Override
	public void setupVariants() {
		//Setup variants
		int filledButtons=0;
        // Variants whose displayed text already appeared are skipped. After a skip, filledButtons (buttons
        // filled) falls behind i (variant index).
        ArrayList<String> addedVariants = new ArrayList<String>();

        for (int i = 0; i < ((ChooseVariantTask) exercise).variants.size(); i++) {

            String variantText;

            // Reverse mode shows the transcription or the word; otherwise each button shows the
            // definition.
            if (exercise.reverse) {
                if (exercise.useTranscription) {
                    variantText = ((ChooseVariantTask) exercise).variants.get(i).getTranscription();
                } else {
                    variantText = ((ChooseVariantTask) exercise).variants.get(i).word;
                }
            } else {
                variantText = ((ChooseVariantTask) exercise).variants.get(i).definition;
            }

            if (addedVariants.contains(variantText)) {
                continue;
            }

			Button v = (Button)findViewById(variantButtonIds[filledButtons]);
			// The tag holds the variant Entry, so the click handler reads the chosen entry from
			// the view rather than from the loop index.
			v.setTag(((ChooseVariantTask) exercise).variants.get(i));
			v.setText(variantText);
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String searchWord = null;
					String searchDefinition = null;
					String searchTranscription = null;

					// Question-side fields come from exercise.entry and the answer-side field from
					// the tapped variant; unset fields stay null. In normal mode without
					// transcription, for instance, word and transcription come from the question
					// and the definition from the button.
					if (exercise.reverse) {
						if (exercise.useTranscription) {
							searchTranscription = ((Entry)v.getTag()).getTranscription();
							searchDefinition = exercise.entry.definition;
						} else {
							searchWord = ((Entry)v.getTag()).word;
                            searchDefinition = exercise.entry.definition;
						}
					} else if (exercise.useTranscription) {
                        searchTranscription = exercise.entry.getTranscription();
                        searchDefinition = ((Entry)v.getTag()).definition;
                    }
					else {
						searchWord = exercise.entry.word;
                        searchTranscription = exercise.entry.getTranscription();
                        searchDefinition = ((Entry)v.getTag()).definition;
					}
					
					// findSimilarEntries decides correctness from these three values, some of
					// which may be null.
					boolean correct = ((ChooseVariantTask)exercise).findSimilarEntries(searchWord, searchDefinition, searchTranscription);

					analyticsParams.put("Correct", correct ? "Yes" : "No");
					Analytics.logEvent("Finish exercise", analyticsParams);

					updateProgress();

					// A wrong answer in exam mode still ends the exercise. Otherwise the
					// tapped button is disabled and its selected flag cleared.
					if (correct || exercise.exam) {

                        if (CyderenApplication.autoSpeak) {
                            // Speech happens only for a correct answer in reverse mode with a
                            // known, available locale, and says the tapped entry's word.
                            if (exercise.reverse && dictionary.locale != null && Speech.isLanguageAvailable(dictionary.locale) && correct) {
                                Speech.speak(dictionary.locale, ((Entry) v.getTag()).word);
                            }
                        }

						finishAfterSpeech();
					} else {
						// The flag is found through indexOf of the tagged Entry in variants,
						// because skipped duplicates make button positions differ from variant
						// indexes.
						v.setEnabled(false);
						((ChooseVariantTask)exercise).selected[((ChooseVariantTask)exercise).variants.indexOf((Entry)v.getTag())] = false;
					}
				}
			});
			// Indexed by variant index i, so a variant already ruled out comes up disabled.
			v.setEnabled(((ChooseVariantTask)exercise).selected[i]);
            filledButtons++;

            //Mark as added
            addedVariants.add(variantText);
		}
		
		// Hides the buttons left over; with four distinct texts only variant4 is hidden.
		for (int i=filledButtons; i<variantButtonIds.length; i++) {
			Button v = (Button)findViewById(variantButtonIds[i]);
			v.setVisibility(View.GONE);
			// In landscape, an unused button 2 or 4 also hides its parent view.
			if (i==2 || i==4) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					((View)v.getParent()).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void disableCard() {
		super.disableCard();
		// Disables every variant button, hidden ones included.
		for (int variantId : variantButtonIds) {
			((Button)findViewById(variantId)).setEnabled(false);
		}
	}

    @Override public void setLayout() {
        setContentView(R.layout.choose_variant);
    }

    @Override public void applyFont() {
        super.applyFont();

        // Only for dictionaries in an Asian locale in reverse mode without transcription, where
        // the buttons show words; the custom typeface is used if it loaded.
        if (LocaleUtils.getAsianLocales().contains(dictionary.locale) &&
            exercise.reverse && !exercise.useTranscription) {

            for (int variantId : variantButtonIds) {
                Button button = (Button) findViewById(variantId);

                if (button != null) {
                    if (CyderenApplication.customTypeface != null) {
                        button.setTypeface(CyderenApplication.customTypeface);
                    }
                    // Scales the current size by 1.1, so 40 px becomes 44 px.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize()*1.1f);
                }
            }
        }
    }
}
